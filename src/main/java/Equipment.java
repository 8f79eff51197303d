// A piece of equipment: a line of /equipment.txt,
// name|description|price|slotType|heroRestriction|requiredLevel|attack|defense|speed|hp|mp.
public class Equipment extends Item {

    // 0..3, the four slots of Hero.equipped.
    int slotType;
    // 0 any hero, else hero index + 1.
    int heroRestriction;
    int requiredLevel;
    int attackBonus;
    int defenseBonus;
    int speedBonus;
    int hpBonus;
    int mpBonus;

    Equipment(String[] f) {
        name = f[0];
        description = f[1];
        price = Integer.parseInt(f[2]);
        slotType = Integer.parseInt(f[3]);
        heroRestriction = Integer.parseInt(f[4]);
        requiredLevel = Integer.parseInt(f[5]);
        attackBonus = Integer.parseInt(f[6]);
        defenseBonus = Integer.parseInt(f[7]);
        speedBonus = Integer.parseInt(f[8]);
        hpBonus = Integer.parseInt(f[9]);
        mpBonus = Integer.parseInt(f[10]);
    }
}
