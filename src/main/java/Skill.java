// A skill: a line of /skills.txt, name|description|hpCost|mpCost|battleOnly|targetType|kind|power.
public class Skill {

    static final int DAMAGE = 0;
    static final int HEAL = 1;
    static final int LOWER = 2;

    String name;
    String description;
    int hpCost;
    int mpCost;
    int battleOnly;
    // 2 one enemy, 3 all enemies, 4 one ally, 5 the whole party.
    int targetType;
    // DAMAGE (power: % of the caster's attack), HEAL (power: hp) or LOWER (power: % of the target's stats).
    int kind;
    int power;

    Skill(String[] f) {
        name = f[0];
        description = f[1];
        hpCost = Integer.parseInt(f[2]);
        mpCost = Integer.parseInt(f[3]);
        battleOnly = Integer.parseInt(f[4]);
        targetType = Integer.parseInt(f[5]);
        kind = Integer.parseInt(f[6]);
        power = Integer.parseInt(f[7]);
    }
}
