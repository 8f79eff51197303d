/*
 * Runs a turn-based battle over the static allies and enemies that GameState.prepareBattle and
 * startBattle fill. update runs once per frame and keyPressed once per key; while a message list
 * is showing, both only step through it, one line per 16 frames or per fire key. The living allies
 * choose in turn through COMMAND and the target and list phases; nextActor then sorts everyone
 * living by speed. TURNS plays one entry per update until a side falls, or until the order runs
 * out and a new round begins. VICTORY and DEFEAT end in canvas state 48.
 */
import java.util.Vector;

// The battle (GameCanvas state 22). Each living ally picks attack, skill, item or shop; then
// everyone acts in speed order; the messages tell what happened.
public class MenuScreen {

    /**
     * draw's test phase <= ITEM_LIST relies on the five choosing phases, COMMAND through
     * ITEM_LIST, having the values 1 to 5.
     */
    static final int COMMAND = 1;
    static final int ENEMY_TARGET = 2;
    static final int SKILL_LIST = 3;
    static final int ALLY_TARGET = 4;
    static final int ITEM_LIST = 5;
    static final int TURNS = 6;
    static final int VICTORY = 7;
    static final int DIALOG = 8;
    static final int DEFEAT = 11;
    static final int CLOSE = 12;
    /**
     * Labels in cursor order, 0 attack, 1 skill, 2 item, 3 shop, matching the cases of
     * chooseCommand and laid out two to a row in draw.
     */
    static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u5546\u5e97"};
    // What the shop command sells (at double price).
    static final short[] SHOP = {0, 1, 2, 3, 4, 5};
    /**
     * A message line stays for 16 updates, because the timer must pass 15 before nextMessage runs.
     */
    static final int MESSAGE_FRAMES = 15;

    static Hero[] allies;
    static Hero[] enemies;
    static int allyCount;
    static int enemyCount;
    // -1 lost.
    static int outcome;
    /**
     * Level-ups stop at this level; reaching it while it is still 30 offers purchase 5.
     */
    static int levelCap = 30;
    static boolean eventBattle;
    static boolean bossBattle;
    static boolean invincible;
    static boolean dialogActive;
    static int phase;
    /**
     * While this is non-null, update and keyPressed only step through these lines.
     */
    static String[] messages;
    static int messageIndex;
    static int messageTimer;

    // The ally choosing, the cursor of the current list, the phase a target choice came from.
    int actor;
    int cursor;
    int returnPhase;
    // Each ally's chosen command (0 attack, 1 skill, 2 item), its skill or item, and its target (-1 all).
    int[] command = new int[GameCanvas.MAX_PARTY];
    int[] choice = new int[GameCanvas.MAX_PARTY];
    int[] target = new int[GameCanvas.MAX_PARTY];
    // Turn order: ally i, or enemy 100 + i.
    int[] order;
    int orderIndex;
    boolean capReached;

    public static void setPhase(int p) {
        phase = p;
    }

    public static void showMessages(String[] lines) {
        messages = lines;
        messageIndex = 0;
        messageTimer = 0;
    }

    void begin() {
        messages = null;
        actor = 0;
        cursor = 0;
        setPhase(COMMAND);
    }

    /**
     * Also true for a count of 0.
     */
    static boolean allDown(Hero[] side, int count) {
        for (int i = 0; i < count; ++i) {
            if (side[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    // The living one at index i of a side, else the first living one.
    static int living(Hero[] side, int count, int i) {
        if (i >= 0 && i < count && side[i].hp > 0) {
            return i;
        }
        for (int k = 0; k < count; ++k) {
            if (side[k].hp > 0) {
                return k;
            }
        }
        // Returns 0 when nobody lives; runTurn checks allDown before every action, so the turn
        // code does not reach this on a fallen side.
        return 0;
    }

    public void update() {
        // Pending messages hold every phase, so each turn's lines finish before the next actor
        // moves.
        if (messages != null) {
            if (++messageTimer > MESSAGE_FRAMES) {
                nextMessage();
            }
            return;
        }
        switch (phase) {
            case COMMAND:
                // A talk line queued during the battle is split on ':' and its fields 1 to 4 open
                // a dialog, one line per frame and only while no dialog is showing.
                if (!dialogActive && GameState.pendingEvents.size() > 0) {
                    String[] c = TextSplitter.split((String) GameState.pendingEvents.elementAt(0), ":");
                    GameState.pendingEvents.removeElementAt(0);
                    GameCanvas.startDialog(Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3], c[4], true);
                }
                break;
            case TURNS:
                runTurn();
                break;
            case VICTORY:
                // CLOSE is set before the offer, so after the victory lines the battle leaves
                // through state 48.
                setPhase(CLOSE);
                // The offer comes only when an ally reached the cap while the cap is still 30.
                if (capReached && levelCap == 30) {
                    GameCanvas.purchaseOption(5);
                }
                break;
            case DEFEAT:
                outcome = -1;
                GameCanvas.setState(GameCanvas.STATE_48);
                break;
            case CLOSE:
                GameCanvas.setState(GameCanvas.STATE_48);
                break;
        }
    }

    void nextMessage() {
        messageTimer = 0;
        if (++messageIndex >= messages.length) {
            messages = null;
        }
    }

    public void keyPressed(int key) {
        // The left soft key also confirms; up and left step back by one, down and right step
        // forward.
        boolean fire = key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_5 || key == GameCanvas.KEY_SOFT_LEFT;
        boolean back = key == GameCanvas.KEY_SOFT_RIGHT;
        int move = key == GameCanvas.KEY_UP || key == GameCanvas.KEY_LEFT || key == GameCanvas.KEY_2 || key == GameCanvas.KEY_4 ? -1
                : key == GameCanvas.KEY_DOWN || key == GameCanvas.KEY_RIGHT || key == GameCanvas.KEY_8 || key == GameCanvas.KEY_6 ? 1 : 0;
        if (messages != null) {
            if (fire) {
                nextMessage();
            }
            return;
        }
        switch (phase) {
            case COMMAND:
                if (fire) {
                    chooseCommand();
                } else if (back) {
                    // Back moves to the nearest earlier living ally, whose choice is then made
                    // again; the first ally has nowhere to go back to.
                    for (int i = actor - 1; i >= 0; --i) {
                        if (allies[i].hp > 0) {
                            actor = i;
                            break;
                        }
                    }
                } else {
                    // Wraps over the four commands: cursor 0 with move -1 gives (0 - 1 + 4) % 4 =
                    // 3.
                    cursor = (cursor + move + 4) % 4;
                }
                break;
            case ENEMY_TARGET:
            case ALLY_TARGET: {
                Hero[] side = phase == ENEMY_TARGET ? enemies : allies;
                int count = phase == ENEMY_TARGET ? enemyCount : allyCount;
                if (fire) {
                    target[actor] = cursor;
                    nextActor();
                } else if (back) {
                    // Goes back to the list a skill or item came from, or to COMMAND for an
                    // attack.
                    cursor = 0;
                    setPhase(returnPhase);
                } else if (move != 0) {
                    for (int k = 1; k <= count; ++k) {
                        // Walks in the move direction and wraps, and adding count * 2 keeps the
                        // value positive: with count 3, cursor 0 and move -1 the result is (0 - 1
                        // + 6) % 3 = 2. Dead enemies are passed over, but every ally stays
                        // pickable.
                        int i = (cursor + move * k + count * 2) % count;
                        if (side[i].hp > 0 || phase == ALLY_TARGET) {
                            cursor = i;
                            break;
                        }
                    }
                }
                break;
            }
            case SKILL_LIST:
            case ITEM_LIST: {
                // SKILL_LIST is entered only for an ally with skills, so skills is not null here.
                int size = phase == SKILL_LIST ? allies[actor].skills.length : GameState.itemBag.size();
                if (fire) {
                    if (phase == SKILL_LIST) {
                        chooseSkill(allies[actor].skills[cursor]);
                    } else {
                        int id = ((short[]) GameState.itemBag.elementAt(cursor))[0];
                        command[actor] = 2;
                        choice[actor] = id;
                        // An item's targetType picks the target: 4 one ally, 5 the whole party.
                        chooseTarget(GameState.items[id].targetType);
                    }
                } else if (back) {
                    cursor = 0;
                    setPhase(COMMAND);
                } else {
                    // Lists clamp at their ends instead of wrapping.
                    cursor = Math.max(0, Math.min(size - 1, cursor + move));
                }
                break;
            }
            case DIALOG:
                if (fire) {
                    GameCanvas.dialogAdvance = true;
                }
                break;
        }
    }

    void chooseCommand() {
        Hero hero = allies[actor];
        switch (cursor) {
            case 0:
                command[actor] = 0;
                chooseTarget(2);
                break;
            case 1:
                // A hero without skills gets a message and stays on COMMAND.
                if (hero.skills == null) {
                    showMessages(new String[]{"\u6ca1\u6709\u6280\u80fd"});
                } else {
                    returnPhase = SKILL_LIST;
                    cursor = 0;
                    setPhase(SKILL_LIST);
                }
                break;
            case 2:
                if (GameState.itemBag.size() == 0) {
                    showMessages(new String[]{"\u6ca1\u6709\u7269\u54c1"});
                } else {
                    returnPhase = ITEM_LIST;
                    cursor = 0;
                    setPhase(ITEM_LIST);
                }
                break;
            case 3:
                // The shop is handed to GameCanvas; the phase does not change here.
                GameCanvas.instance.setBattleShopList(SHOP);
                break;
        }
    }

    void chooseSkill(int id) {
        Skill skill = GameState.skills[id];
        Hero hero = allies[actor];
        // hp must stay above the cost, so paying it cannot drop the caster to 0, while mp may be
        // spent down to exactly 0. allyAct checks again, since hp and mp may change before the
        // turn.
        if (hero.hp > skill.hpCost && hero.mp >= skill.mpCost) {
            command[actor] = 1;
            choice[actor] = id;
            chooseTarget(skill.targetType);
        } else {
            showMessages(new String[]{"\u6cd5\u529b\u4e0d\u8db3"});
        }
    }

    // 2 one enemy, 4 one ally: the player picks; 3 and 5 take the whole side.
    void chooseTarget(int targetType) {
        if (targetType == 2) {
            // When the choice comes from a list, returnPhase already names that list, so back
            // returns there.
            if (phase == COMMAND) {
                returnPhase = COMMAND;
            }
            // The cursor starts on the first living enemy; an ally target starts on the chooser
            // itself.
            cursor = living(enemies, enemyCount, 0);
            setPhase(ENEMY_TARGET);
        } else if (targetType == 4) {
            cursor = actor;
            setPhase(ALLY_TARGET);
        } else {
            // -1 marks a whole-side action for allyAct.
            target[actor] = -1;
            nextActor();
        }
    }

    void nextActor() {
        cursor = 0;
        // Dead allies are skipped; when none is left to choose, the round's order is built.
        do {
            ++actor;
        } while (actor < allyCount && allies[actor].hp <= 0);
        if (actor < allyCount) {
            setPhase(COMMAND);
            return;
        }
        // Everyone living acts, fastest first.
        Vector list = new Vector();
        for (int i = 0; i < allyCount + enemyCount; ++i) {
            Hero h = i < allyCount ? allies[i] : enemies[i - allyCount];
            if (h.hp > 0) {
                int k = 0;
                // A new entry goes after every entry at least as fast, so ties keep allies before
                // enemies, each in index order: ally speeds 5 and 8 with an enemy at 5 give [1, 0,
                // 100].
                while (k < list.size() && speedOf(((Integer) list.elementAt(k)).intValue()) >= h.getSpeed()) {
                    ++k;
                }
                list.insertElementAt(new Integer(i < allyCount ? i : 100 + i - allyCount), k);
            }
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = ((Integer) list.elementAt(i)).intValue();
        }
        orderIndex = 0;
        setPhase(TURNS);
    }

    static int speedOf(int who) {
        // Uses the current speed, lowered stats included.
        return (who >= 100 ? enemies[who - 100] : allies[who]).getSpeed();
    }

    void runTurn() {
        // Victory is checked before defeat, and both before each single action, so a side that
        // falls mid-round ends the battle at once.
        if (allDown(enemies, enemyCount)) {
            victory();
        } else if (allDown(allies, allyCount)) {
            defeat();
        } else if (orderIndex >= order.length) {
            // The order has run out: a new round starts with the first living ally choosing.
            actor = living(allies, allyCount, 0);
            cursor = 0;
            setPhase(COMMAND);
        } else {
            // Handles one entry per call; a fallen ally's entry passes with no message, and a
            // fallen enemy's is dropped inside enemyAct.
            int who = order[orderIndex++];
            if (who >= 100) {
                enemyAct(enemies[who - 100]);
            } else if (allies[who].hp > 0) {
                allyAct(who);
            }
        }
    }

    void enemyAct(Hero enemy) {
        if (enemy.hp <= 0) {
            return;
        }
        // Picks a random ally index 0..allyCount-1, moved to the first living ally when that one
        // is down.
        int i = living(allies, allyCount, GameState.random(allyCount - 1));
        String text = enemy.name + "\u653b\u51fb" + allies[i].name;
        // invincible shows the attack without doing damage.
        if (invincible) {
            showMessages(new String[]{text, allies[i].name + "\u6beb\u53d1\u65e0\u635f"});
        } else {
            showMessages(new String[]{text, allies[i].name + "\u53d7\u5230" + allies[i].damage(enemy, 100) + "\u70b9\u4f24\u5bb3"});
        }
    }

    void allyAct(int who) {
        Hero hero = allies[who];
        Vector lines = new Vector();
        if (command[who] == 0) {
            // An attack on a target that fell earlier in the round goes to the first living enemy
            // instead.
            Hero enemy = enemies[living(enemies, enemyCount, target[who])];
            lines.addElement(hero.name + "\u653b\u51fb" + enemy.name);
            lines.addElement(enemy.name + "\u53d7\u5230" + enemy.damage(hero, 100) + "\u70b9\u4f24\u5bb3");
        } else if (command[who] == 1) {
            Skill skill = GameState.skills[choice[who]];
            // The costs are checked again, since hp or mp may have dropped since the choice.
            if (hero.hp <= skill.hpCost || hero.mp < skill.mpCost) {
                lines.addElement(hero.name + "\u6cd5\u529b\u4e0d\u8db3");
            } else {
                hero.hp -= skill.hpCost;
                hero.mp -= skill.mpCost;
                lines.addElement(hero.name + "\u4f7f\u7528" + skill.name);
                // Target types 2 and 3 act on enemies, 4 and 5 on allies. A chosen enemy that fell
                // is redirected but a chosen ally is not, and fallen ones on either side are
                // skipped.
                boolean onEnemies = skill.targetType < 4;
                Hero[] side = onEnemies ? enemies : allies;
                int count = onEnemies ? enemyCount : allyCount;
                int chosen = onEnemies ? living(enemies, enemyCount, target[who]) : target[who];
                for (int i = 0; i < count; ++i) {
                    if ((target[who] == -1 || i == chosen) && side[i].hp > 0) {
                        int amount = side[i].applySkill(hero, choice[who]);
                        lines.addElement(side[i].name + (skill.kind == Skill.DAMAGE ? "\u53d7\u5230" + amount + "\u70b9\u4f24\u5bb3"
                                : skill.kind == Skill.HEAL ? "\u6062\u590d" + amount + "\u751f\u547d" : "\u5c5e\u6027\u4e0b\u964d"));
                    }
                }
            }
        } else {
            Item item = GameState.items[choice[who]];
            // An earlier ally this round may have used the last one, so the count is checked
            // again.
            if (GameState.countItem(GameState.itemBag, GameState.items, choice[who]) == 0) {
                lines.addElement(item.name + "\u5df2\u7528\u5b8c");
            } else {
                lines.addElement(hero.name + "\u4f7f\u7528" + item.name);
                // There is no hp check here, so an item for the whole party reaches downed allies
                // too.
                for (int i = 0; i < allyCount; ++i) {
                    if (target[who] == -1 || i == target[who]) {
                        allies[i].consumeItem(choice[who]);
                    }
                }
                // Only items with reusable 0 are used up, one per use.
                if (item.reusable == 0) {
                    GameState.removeItem(GameState.itemBag, choice[who], 1);
                }
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        showMessages(out);
    }

    // Exp and money shared out among the living, level-ups stopped at levelCap.
    void victory() {
        int exp = 0;
        int money = 0;
        for (int i = 0; i < enemyCount; ++i) {
            exp += enemies[i].expReward;
            money += enemies[i].moneyReward;
        }
        // Rewards are totalled over every enemy, then multiplied; the money is added right away.
        exp *= GameState.expMultiplier;
        money *= GameState.moneyMultiplier;
        GameState.addMoney(money);
        Vector lines = new Vector();
        lines.addElement("\u6218\u6597\u80dc\u5229\uff01");
        lines.addElement("\u83b7\u5f97\u7ecf\u9a8c" + exp + "\uff0c\u91d1\u94b1" + money);
        int living = 0;
        for (int i = 0; i < allyCount; ++i) {
            if (allies[i].hp > 0) {
                ++living;
            }
        }
        capReached = false;
        for (int i = 0; i < allyCount; ++i) {
            Hero hero = allies[i];
            // Exp is split evenly among the living, at least 1 each, so 50 exp and 3 living give
            // 16 apiece; fallen allies get nothing.
            if (hero.hp > 0 && hero.gainExp(Math.max(1, exp / Math.max(1, living)), levelCap)) {
                lines.addElement(hero.name + "\u5347\u5230" + hero.level + "\u7ea7");
                // capReached records whether any ally that levelled up ended at the cap.
                capReached |= hero.level >= levelCap;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        showMessages(out);
        setPhase(VICTORY);
    }

    // An event battle is simply lost; otherwise the revive is offered first (unpaid: phase 11).
    void defeat() {
        if (eventBattle) {
            showMessages(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
            setPhase(DEFEAT);
            return;
        }
        // After a non-event loss, choosing restarts from ally 0 while the revive purchase is
        // offered.
        actor = 0;
        cursor = 0;
        setPhase(COMMAND);
        GameCanvas.purchaseOption(9);
    }

    public void draw() {
        int x = ScreenOrigin.viewX;
        int y = ScreenOrigin.viewY;
        Renderer.drawImage(240, x, y, 20, (byte) 0, 0);
        for (int i = 0; i < enemyCount; ++i) {
            Hero e = enemies[i];
            if (e.hp > 0) {
                // Enemies are spaced evenly; with three, they stand at a quarter, a half and three
                // quarters of the screen width.
                int ex = x + GameCanvas.SCREEN_WIDTH * (i + 1) / (enemyCount + 1);
                Renderer.drawSprite(250 + e.id, ex, y + 120, 33, 1);
                Renderer.drawText((byte) 4, e.name, ex, y + 122, 17, 16777215, 2);
                // The hp bar is 40 px at full hp and shrinks in proportion, so hp 30 of 60 gives
                // 20 px.
                Renderer.drawRect((byte) 1, ex - 20, y + 142, 40 * e.hp / e.getMaxHp(), 3, true, 20, 16711680, 2);
                if (phase == ENEMY_TARGET && i == cursor && messages == null) {
                    // The frame around the picked enemy switches colour every frame, following
                    // frameCount's parity.
                    Renderer.drawRect((byte) 1, ex - 26, y + 60, 52, 62, false, 20, GameMIDlet.frameCount % 2 == 0 ? 16776960 : 16777215, 3);
                }
            }
        }
        for (int i = 0; i < allyCount; ++i) {
            // During ally targeting the ally under the cursor is marked; in the other choosing
            // phases (values up to ITEM_LIST) the ally who is choosing is marked.
            boolean picked = phase == ALLY_TARGET ? i == cursor : phase <= ITEM_LIST && i == actor;
            GameCanvas.drawCharacterCard(x + 8 + i * 57, y + 160, 10, allies[i], picked, phase == ALLY_TARGET);
        }
        int bx = x + 20;
        int by = y + 215;
        GameCanvas.drawBox(bx, by, 200, 90, 20);
        if (messages != null) {
            // The current message line takes the box before anything else.
            GameCanvas.drawWrappedText(messages[messageIndex], bx + 10, by + 10, 16777215, 21, 11, 20);
        } else if (phase == COMMAND || phase == ENEMY_TARGET || phase == ALLY_TARGET) {
            Renderer.drawText((byte) 4, allies[actor].name, bx + 10, by + 8, 20, 16765696, 21);
            for (int i = 0; i < COMMANDS.length; ++i) {
                // The commands sit in a two-by-two grid, with i % 2 giving the column and i / 2
                // the row.
                int cx = bx + 10 + (i % 2) * 90;
                int cy = by + 32 + (i / 2) * 27;
                if (i == cursor && phase == COMMAND) {
                    GameCanvas.drawHighlight(cx, cy, 80, 25, 21, false);
                }
                Renderer.drawText((byte) 4, COMMANDS[i], cx + 40, cy + (25 - GameCanvas.fontHeight) / 2, 17, 16777215, 22);
            }
        } else if (phase == SKILL_LIST || phase == ITEM_LIST) {
            int size = phase == SKILL_LIST ? allies[actor].skills.length : GameState.itemBag.size();
            // Three rows show, and top trails the cursor by two, so past the third entry the
            // cursor sits on the bottom row: cursor 5 shows entries 3 to 5.
            int top = Math.max(0, cursor - 2);
            for (int i = top; i < Math.min(size, top + 3); ++i) {
                String text;
                if (phase == SKILL_LIST) {
                    Skill s = GameState.skills[allies[actor].skills[i]];
                    text = s.name + " " + s.mpCost;
                } else {
                    short[] entry = (short[]) GameState.itemBag.elementAt(i);
                    text = GameState.items[entry[0]].name + " X" + entry[1];
                }
                if (i == cursor) {
                    GameCanvas.drawHighlight(bx + 5, by + 5 + (i - top) * 27, 190, 25, 21, false);
                }
                Renderer.drawText((byte) 4, text, bx + 12, by + 5 + (i - top) * 27 + (25 - GameCanvas.fontHeight) / 2, 20, 16777215, 22);
            }
        }
        if (phase == DIALOG) {
            GameCanvas.drawDialog(x, y, 5000);
        }
    }
}
