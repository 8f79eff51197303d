/*
 * Runs one event's command strings in order, and offers the split helper used to parse them. run
 * executes commands until the script has to wait; message and waitForMessage set waiting and
 * register the script as the canvas callback, and onMessageClosed clears it so the next run
 * continues. next is the position in the event line, so a jump target t maps to index 2 + t.
 */
import java.util.Vector;

// Splits text (CLDC has no String.split). An instance is one running event script: the commands
// [2].. of a line of GameState.events, each word:arg:arg, run from GameState.update in state 7.
// Jump targets count the commands from 0.
public class TextSplitter {

    String[] commands;
    /**
     * Entries 0 and 1 of the event line are not commands, so execution starts at index 2.
     */
    int next = 2;
    // Waiting for the player to close a message.
    boolean waiting;

    TextSplitter(int event) {
        commands = GameState.events[event];
    }

    /**
     * Empty parts are kept: "a::b" split on ":" gives a, an empty part and b, and a trailing
     * separator adds an empty last part. separator must not be empty, since indexOf would then
     * keep matching at from.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf(separator, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + separator.length();
        }
        parts.addElement(text.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    boolean finished() {
        // A script that is waiting on a message is unfinished even when it is past its last
        // command.
        return !waiting && next >= commands.length;
    }

    // Runs commands until one brings up another state or a message; the rest wait for state 7.
    void run() {
        // next advances before execute, so a jump inside execute overwrites it, and a command that
        // leaves state 7 resumes at the command after it.
        while (!waiting && next < commands.length && GameCanvas.nextState == GameCanvas.STATE_7) {
            execute(split(commands[next++], ":"));
        }
    }

    public void onMessageClosed(String arg) {
        // Only clears waiting; the following commands run on the next call to run.
        waiting = false;
    }

    void message(String text) {
        GameCanvas.showMessage(text, 1);
        waitForMessage();
    }

    void waitForMessage() {
        GameCanvas.setCallback(this, null);
        waiting = true;
    }

    static int number(String s) {
        return Integer.parseInt(s);
    }

    void execute(String[] c) {
        // Command words are compared exactly, and a word that matches no branch does nothing.
        String word = c[0];
        GameCanvas canvas = GameCanvas.instance;
        if (word.equals("talk")) {
            GameCanvas.startDialog(number(c[1]), number(c[2]), c[3], c[4], false);
        } else if (word.equals("msg")) {
            message(c[1]);
        } else if (word.equals("ask")) {
            GameCanvas.listItems = split(c[1], ",");
            GameCanvas.listFooter = c[2];
            // The literal text null in the footer field means there is no footer.
            GameCanvas.listHasFooter = !c[2].equals("null");
            GameCanvas.listSelection = 0;
            GameCanvas.setState(GameCanvas.STATE_53);
        } else if (word.equals("if")) {
            boolean yes;
            if (c[1].equals("choice")) {
                // listSelection holds the answer to the last ask, which reset it to 0.
                yes = GameCanvas.listSelection == number(c[2]);
            } else if (c[1].equals("flag")) {
                yes = ResourceLoader.eventFlags[number(c[2])] == number(c[3]);
            } else {
                yes = GameCanvas.saveFlags[number(c[2])] != 0;
            }
            if (yes) {
                // The jump target is always the last field, whatever the form: if:flag:4:1:7 jumps
                // to index 9 when flag 4 equals 1; otherwise execution falls through to the next
                // command.
                next = 2 + number(c[c.length - 1]);
            }
        } else if (word.equals("go")) {
            next = 2 + number(c[1]);
        } else if (word.equals("shop")) {
            int[] ids = GameState.ints(c[2]);
            short[] list = new short[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                // Ids are narrowed to short, so values outside -32768..32767 wrap.
                list[i] = (short) ids[i];
            }
            if (c[1].equals("item")) {
                canvas.setItemList(list);
            } else {
                canvas.setEquipList(list);
            }
        } else if (word.equals("sell")) {
            if (c[1].equals("item")) {
                canvas.showItems();
            } else {
                canvas.showEquip();
            }
        } else if (word.equals("inn")) {
            int price = number(c[1]);
            // Pays only with enough money: a price of 50 with 40 in hand leaves money at 40 and
            // shows the other message.
            if (GameState.money >= price) {
                GameState.money -= price;
                canvas.restoreParty();
                message("\u4f53\u529b\u5df2\u5b8c\u5168\u6062\u590d");
            } else {
                message("\u91d1\u94b1\u4e0d\u8db3");
            }
        } else if (word.equals("give")) {
            int kind = GameState.kindOf(c[1]);
            GameState.addItem(GameState.bag(kind), GameState.table(kind), number(c[2]), number(c[3]), true);
            // Waits for a message to close, as msg does, without showing a message itself.
            waitForMessage();
        } else if (word.equals("money")) {
            GameState.addMoney(number(c[1]));
            message("\u83b7\u5f97" + c[1] + "\u91d1\u94b1");
        } else if (word.equals("join")) {
            byte[] party = new byte[GameState.party.length + 1];
            System.arraycopy(GameState.party, 0, party, 0, GameState.party.length);
            // The new hero id is narrowed to a byte and appended without checking whether the hero
            // is already in the party.
            party[GameState.party.length] = (byte) number(c[1]);
            GameState.party = party;
            message(GameState.heroes[number(c[1])].name + "\u52a0\u5165\u961f\u4f0d");
        } else if (word.equals("flag")) {
            ResourceLoader.eventFlags[number(c[1])] = (short) number(c[2]);
        } else if (word.equals("npc")) {
            ResourceLoader.npcFlags[number(c[1])] = (short) number(c[2]);
        } else if (word.equals("quest")) {
            GameState.questList.addElement(c[1]);
            message("\u83b7\u5f97\u65b0\u4efb\u52a1");
        } else if (word.equals("done")) {
            GameState.questList.removeElement(c[1]);
            // Counted even when the quest was not in the list, because the result of removeElement
            // is ignored.
            ++GameState.completedEvents;
            message("\u4efb\u52a1\u5b8c\u6210");
        } else if (word.equals("fight")) {
            if (c.length > 4) {
                String[] talk = GameState.events[number(c[4])];
                // The commands from index 2 of event c[4] are queued before the battle starts; the
                // two battle flags are true only for the text 1.
                for (int i = 2; i < talk.length; ++i) {
                    GameState.pendingEvents.addElement(talk[i]);
                }
            }
            GameState.startBattle(GameState.ints(c[1]), c[2].equals("1"), c[3].equals("1"));
        } else if (word.equals("warp")) {
            GameState.warp(number(c[1]), number(c[2]), number(c[3]));
        } else if (word.equals("scroll")) {
            GameCanvas.dialogIcon = (short) number(c[1]);
            GameCanvas.dialogLines = split(c[2], ",");
            GameCanvas.setState(GameCanvas.STATE_45);
        } else if (word.equals("pay")) {
            GameCanvas.purchaseOption(number(c[1]));
        } else if (word.equals("clear")) {
            GameState.gameCleared = true;
            GameCanvas.setState(GameCanvas.STATE_15);
        }
    }
}
