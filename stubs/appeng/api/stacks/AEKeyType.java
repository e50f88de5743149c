// Stand-in for AE2's AEKeyType: the amounts that one byte, one unit and one operation hold.
package appeng.api.stacks;

public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType(1, 8, 1);

    private final int amountPerOperation;
    private final int amountPerByte;
    private final int amountPerUnit;

    private AEKeyType(int amountPerOperation, int amountPerByte, int amountPerUnit) {
        this.amountPerOperation = amountPerOperation;
        this.amountPerByte = amountPerByte;
        this.amountPerUnit = amountPerUnit;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public int getAmountPerOperation() {
        return amountPerOperation;
    }

    public int getAmountPerByte() {
        return amountPerByte;
    }

    public int getAmountPerUnit() {
        return amountPerUnit;
    }
}
