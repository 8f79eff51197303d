// An item of the bags, shops and chests: a line of /items.txt or /keyitems.txt,
// name|description|price|targetType|battleOnly|reusable|hp|mp.
public class Item {

    String name;
    String description;
    int price;
    // 4 one ally, 5 the whole party.
    int targetType;
    // 1: only in battle.
    int battleOnly;
    // 0: used up.
    int reusable;
    // What using it gives back.
    int hpRestore;
    int mpRestore;

    public Item() {
    }

    Item(String[] f) {
        name = f[0];
        description = f[1];
        price = Integer.parseInt(f[2]);
        targetType = Integer.parseInt(f[3]);
        battleOnly = Integer.parseInt(f[4]);
        reusable = Integer.parseInt(f[5]);
        hpRestore = Integer.parseInt(f[6]);
        mpRestore = Integer.parseInt(f[7]);
    }
}
