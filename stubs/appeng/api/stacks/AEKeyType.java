// Stand-in for AE2's AEKeyType: only items, with the amounts that one operation, one byte and one
// unit hold.
package appeng.api.stacks;

public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType();

    public static AEKeyType items() {
        return ITEMS;
    }

    public int getAmountPerOperation() {
        return 1;
    }

    public int getAmountPerByte() {
        return 8;
    }

    public int getAmountPerUnit() {
        return 1;
    }
}
