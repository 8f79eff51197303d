/*
 * Sends a text message on a background thread and reports through two static flags. send clears
 * both flags before starting the thread; run sets succeeded only after the send returns and sets
 * finished in every outcome, so a poller waits for finished and then reads succeeded.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one purchase text message through WMA on a thread of its own; GameCanvas.drawCutscene polls the flags.
public class SmsSender implements Runnable {

    static String content;
    static String address;
    static boolean finished;
    static boolean succeeded;

    public void send(int purchaseIndex) {
        finished = false;
        succeeded = false;
        new Thread(this).start();
    }

    public void run() {
        MessageConnection connection = null;
        try {
            // address and content must be set before send; any failure here leaves succeeded
            // false.
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(content);
            connection.send(message);
            succeeded = true;
        } catch (Throwable e) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            finished = true;
        }
    }
}
