// A party member, or an enemy of the battle: a line of /heroes.txt,
// name|portrait|level|hp|mp|attack|defense|speed|5 growths per level|skills|equipped|exp|money.
public class Hero {

    static final int MAX_LEVEL = 60;

    String name;
    // 0..3 the four heroes, 4 others.
    int portrait;
    // The line of /heroes.txt it was made from.
    int id;
    int level;
    int baseHp;
    int baseMp;
    int hp;
    int mp;
    int baseAttack;
    int baseDefense;
    int baseSpeed;
    int extraHp;
    int extraMp;
    int exp;
    int expToNext;
    short[] equipped = {-1, -1, -1, -1};
    byte[] skills;
    // hp, mp, attack, defense, speed at level 1, and what each level adds.
    int[] start = new int[5];
    int[] growth = new int[5];
    // What beating it as an enemy gives.
    int expReward;
    int moneyReward;
    // Lowered by skills until the battle ends.
    int attackDown;
    int defenseDown;
    int speedDown;

    Hero(int id, String[] f) {
        this.id = id;
        name = f[0];
        portrait = Integer.parseInt(f[1]);
        for (int i = 0; i < 5; ++i) {
            start[i] = Integer.parseInt(f[3 + i]);
            growth[i] = Integer.parseInt(f[8 + i]);
        }
        if (!f[13].equals("-")) {
            String[] s = TextSplitter.split(f[13], ",");
            skills = new byte[s.length];
            for (int i = 0; i < s.length; ++i) {
                skills[i] = Byte.parseByte(s[i]);
            }
        }
        String[] e = TextSplitter.split(f[14], ",");
        for (int i = 0; i < e.length; ++i) {
            equipped[i] = Short.parseShort(e[i]);
        }
        expReward = Integer.parseInt(f[15]);
        moneyReward = Integer.parseInt(f[16]);
        setLevel(Integer.parseInt(f[2]));
        hp = getMaxHp();
        mp = getMaxMp();
    }

    // Sum of one bonus over the equipped pieces: 0 attack, 1 defense, 2 speed, 3 hp, 4 mp.
    int bonus(int stat) {
        int sum = 0;
        for (int i = 0; i < equipped.length; ++i) {
            if (equipped[i] != -1) {
                Equipment e = GameState.equipment[equipped[i]];
                int[] b = {e.attackBonus, e.defenseBonus, e.speedBonus, e.hpBonus, e.mpBonus};
                sum += b[stat];
            }
        }
        return sum;
    }

    public int getMaxHp() {
        return Math.max(1, baseHp + extraHp + bonus(3));
    }

    public int getMaxMp() {
        return Math.max(1, baseMp + extraMp + bonus(4));
    }

    public int getAttack() {
        return Math.max(1, baseAttack + bonus(0) - attackDown);
    }

    public int getDefense() {
        return Math.max(0, baseDefense + bonus(1) - defenseDown);
    }

    public int getSpeed() {
        return Math.max(1, baseSpeed + bonus(2) - speedDown);
    }

    // The stats and the exp to the next level for a level (at most MAX_LEVEL).
    public void setLevel(int newLevel) {
        level = Math.min(newLevel, MAX_LEVEL);
        baseHp = start[0] + growth[0] * (level - 1);
        baseMp = start[1] + growth[1] * (level - 1);
        baseAttack = start[2] + growth[2] * (level - 1);
        baseDefense = start[3] + growth[3] * (level - 1);
        baseSpeed = start[4] + growth[4] * (level - 1);
        expToNext = 20 * level * level + 30;
    }

    // Adds exp and levels up while it reaches expToNext, never past cap; true when the level rose.
    public boolean gainExp(int amount, int cap) {
        int before = level;
        exp += amount;
        while (exp >= expToNext && level < cap) {
            exp -= expToNext;
            setLevel(level + 1);
        }
        return level > before;
    }

    // Takes an attack of power % of the attacker's attack; at least 1 damage. Returns the damage.
    public int damage(Hero attacker, int power) {
        int attack = attacker.getAttack();
        int amount = Math.max(1, attack * power / 100 - getDefense() / 2 + GameState.random(attack / 8));
        hp = Math.max(0, hp - amount);
        return amount;
    }

    // The skill's effect on this hero; returns the damage or the hp healed.
    public int applySkill(Hero caster, int skillId) {
        Skill skill = GameState.skills[skillId];
        switch (skill.kind) {
            case Skill.DAMAGE:
                return damage(caster, skill.power);
            case Skill.HEAL: {
                if (hp <= 0) {
                    return 0;
                }
                int before = hp;
                hp = Math.min(getMaxHp(), hp + skill.power);
                return hp - before;
            }
            default:
                attackDown = Math.max(attackDown, baseAttack * skill.power / 100);
                defenseDown = Math.max(defenseDown, baseDefense * skill.power / 100);
                speedDown = Math.max(speedDown, baseSpeed * skill.power / 100);
                return 0;
        }
    }

    public void consumeItem(int itemId) {
        Item item = GameState.items[itemId];
        hp = Math.min(getMaxHp(), hp + item.hpRestore);
        mp = Math.min(getMaxMp(), mp + item.mpRestore);
    }

    // Clears what a battle changed: the lowered stats.
    public void resetBattle(boolean clearLowered) {
        if (clearLowered) {
            attackDown = 0;
            defenseDown = 0;
            speedDown = 0;
        }
    }
}
