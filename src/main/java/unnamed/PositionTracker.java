package unnamed;

/**
 * 位置追踪器
 * 管理单个对象的位置、状态和动画槽位
 */
public final class PositionTracker {
    /** 槽位映射表，两行，第二行对应翻转状态 */
    public static final int[][] slotTable = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    /** 基础槽位所在列索引 */
    private short column;
    /** 当前槽位所在列索引 */
    private short index;
    /** 是否使用第二行（翻转） */
    private boolean flipped;
    /** A car that touches this tile is wrecked. */
    public boolean deadly;
    /** Cars bounce off this tile. */
    public boolean solid;
    /** Ground height. */
    public short height;
    /** Height of the object mesh. */
    public short objectHeight;
    /** Tile type: the atlas tile and its surface type. */
    public short tileType;
    /** Index of the object mesh, -1 for none. */
    public short objectMesh = -1;

    /**
     * 获取当前槽位值
     * @return 槽位索引
     */
    public final short getSlot() {
        // The flipped row pairs each column with a different slot; column 0 gives 0 or 2.
        return (short) slotTable[flipped ? 1 : 0][index];
    }

    /**
     * Sets the ground height and moves the object height by the same amount.
     */
    public final void setHeight(short newHeight) {
        // Height minus object height stays the same; moving from 10 to 4 lowers the object height
        // by 6.
        int delta = this.height - newHeight;
        this.height = newHeight;
        this.objectHeight -= delta;
    }

    /**
     * 选择槽位
     * @param targetSlot 目标槽位值
     */
    public final void selectSlot(short targetSlot) {
        // 遍历映射表查找目标槽位
        for (int i = 0; i < slotTable.length; i++) {
            for (int j = 0; j < slotTable[i].length; j++) {
                // Each value 0..7 appears exactly once in the table, so the match picks both row
                // and column; an unknown value leaves the state unchanged.
                if (slotTable[i][j] == targetSlot) {
                    index = (short) j;        // 设置列索引
                    flipped = (i == 1);       // 设置所在行（0表示正常，1表示翻转）
                    return;
                }
            }
        }
    }

    /**
     * 选择基础槽位
     * @param targetSlot 目标槽位值
     */
    public final void selectBaseSlot(short targetSlot) {
        // 遍历映射表，仅记录目标槽位所在列
        for (int i = 0; i < slotTable.length; i++) {
            for (int j = 0; j < slotTable[i].length; j++) {
                // Only the column is stored, so a flipped-row value such as 7 maps back to row 0
                // and gives 5 as the base slot.
                if (slotTable[i][j] == targetSlot) {
                    column = (short) j;           // 设置基础列索引
                    return;
                }
            }
        }
    }

    /**
     * 获取基础槽位值
     * @return 基础槽位值（始终取第一行）
     */
    public final short getBaseSlot() {
        // 基础槽位总是使用第一行
        return (short) slotTable[0][column];
    }
}
