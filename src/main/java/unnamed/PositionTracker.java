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
    /** 是否激活 */
    public boolean active;
    /** 是否启用 */
    public boolean enabled;
    /** 当前位置 */
    public short position;
    /** 位置偏移量 */
    public short offset;
    /** 当前状态 */
    public short phase;
    /** 待处理状态 */
    public short pending = -1;

    /**
     * 获取当前槽位值
     * @return 槽位索引
     */
    public final short getSlot() {
        // The flipped row pairs each column with a different slot; column 0 gives 0 or 2.
        return (short) slotTable[flipped ? 1 : 0][index];
    }

    /**
     * 设置位置，并按位置变化量同步调整偏移量
     * @param newPosition 新位置值
     */
    public final void setPosition(short newPosition) {
        // The offset moves by the same amount as the position, so position minus offset stays the
        // same; moving from 10 to 4 lowers the offset by 6.
        int delta = this.position - newPosition;
        this.position = newPosition;
        this.offset -= delta;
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
