// Stand-in for AE2's VariantCounter: the amounts of one fuzzy group (same primary key).
package appeng.api.stacks;

final class VariantCounter {
    private final AEKey2LongMap records = new AEKey2LongMap();

    AEKey2LongMap getRecords() {
        return records;
    }
}
