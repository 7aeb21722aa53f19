/*
 * Keeps the player's bag as up to 120 short rows, each holding an item index, a count, an
 * equipped-part field (-1 when not worn) and then effect id/value pairs, alongside per-item tables
 * indexed by item index. applyItem and removeFromSlot change rows. Emptying a row re-sorts the bag
 * by price, rebuilds the four-entry equipped table and refilters visibleSlots, the list of row
 * indices whose item level matches the current filter. The list drawers and handleNavigation share
 * cursorIndex, scrollTop and columnIndex, while the equip screen adds equipCursor and equipMode.
 * serialize and deserialize move the rows through a byte buffer using the shared dataCursor.
 */
import javax.microedition.lcdui.Graphics;

public final class Inventory {

  /** 道具名称 */
  public static String[] itemNames;

  /**
   * Per-item tables are parallel arrays indexed by item index; itemTitles heads every description
   * built by buildEffectText and buildDescription.
   */
  public static String[] itemTitles;

  public static byte[] itemLevels;

  /**
   * itemPrices is the sort key of sortSlots; getPrice answers 1000 for an empty item field, and
   * since prices are bytes that is above every real price.
   */
  public static byte[] itemPrices;

  /**
   * A maximum of 1 makes applyItem give each copy its own row; larger caps stack into one row up
   * to the cap.
   */
  public static byte[] itemMaxCounts;

  /**
   * Values are stored at ten times the shown figure: getDisplayValue divides by 10, so 125 shows
   * as 12.
   */
  public static short[] itemValues;

  public static byte[] itemRequirements;

  /**
   * itemQualities indexes QUALITY_COLORS and QUALITY_TAGS, so each entry must lie in 0 to 5.
   */
  public static byte[] itemQualities;

  /** 品质颜色 {黑 绿 蓝 紫 橙 红} */
  public static final int[] QUALITY_COLORS = {0, 5701474, 61695, 16733669, 16359727, 16728385};

  /** 品质颜色标记 {黑 绿 蓝 紫 橙 红} */
  public static final String[] QUALITY_TAGS = {
      "#黑",
      "#绿",
      "#蓝",
      "#紫",
      "#橙",
      "#红"
  };

  /** 道具栏：每格依次为道具下标、数量、装备部位，之后为成对的效果和数值 */
  public static short[][] slots;

  /**
   * Number of filled rows; filled rows sit at indices 0 to slotCount-1, so slotCount is also the
   * first empty row that findSlotIndex hands back.
   */
  public static byte slotCount;

  /** 当前可见的道具格子数量 */
  public static byte visibleCount;

  /**
   * Holds row indices, not item indices, for rows passing the current level filter; only the first
   * visibleCount entries are valid.
   */
  public static byte[] visibleSlots;

  /**
   * The filter last applied; drawList and drawItemList compare it by reference, so a different
   * array object with equal contents still triggers a rebuild.
   */
  public static byte[] visibleFilter;

  /** 分组显示 */
  public static final byte[][] ITEM_GROUPS = {{3}, {4, 5, 6}, {0}, {1, 2}, {1, 2, 3, 4, 5, 6}};

  /** 分组显示 */
  public static final byte[][] BASIC_GROUPS = {{0}, {1}};

  /** 分组显示 */
  public static final byte[][] EXTRA_GROUPS = {{5}, {6}};

  /**
   * One entry per equip part, each the row index worn there or -1; rows keep their part in field 2
   * and rebuildEquipped derives this table from them.
   */
  public static int[] equippedSlots;

  /** 道具效果表 */
  public static final String[] EFFECT_TEXTS = {
      " 生命+",
      " 物攻+",
      " 法力+",
      " 法攻+",
      " 暴击+",
      " 防御+",
      "生命上限+",
      "法力上限+",
      "",
      "",
      "",
      "#回#红#空#空<昆仑山灵珠>#黑10%武器攻击力",
      "#回#红#空#空<赤帝居热岩>#黑20%几率普通攻击附带烧伤",
      "#回#红#空#空<黑水泽毒眼>#黑10%几率普通攻击附带毒",
      "#回#红#空#空<剑冢幽冥露>#黑15%暴击",
      "#回#红#空#空<雪原冷月晶>#黑20%几率普通攻击附带减速",
      "#回#红#空#空<魔界炼血石>#黑将5%的普通攻击伤害转化为生命",
      "#回#红#空#空<厚重的铁矿>#黑10%防具防御力",
      "#回#红#空#空<坚固的秘银>#黑有5%几率减少90%伤害",
      "#回#红#空#空<健康的灵石>#黑20%负面效果抗性",
      "#回#红#空#空<狂暴的魔心>#黑恢复5点/5秒生命",
      "#回#红#空#空<锋利的剑骸>#黑反弹20%伤害"};

  /** 新放入的装备是否生成随机的可镶嵌效果 */
  public static boolean rollSuffixes = false;

  /**
   * Both selection fields return to -1 whenever resetSelection runs, which happens on each new
   * row, each emptied row and each scroll reset.
   */
  public static int selectedSlot = -1;

  public static int selectedItem = -1;

  /**
   * Indexes pages for getCurrentPage and getSelectedPageValue.
   */
  public static byte currentPage = 0;

  public static int tradeTotal;

  public static int columnIndex;

  public static int cursorIndex;

  public static int scrollTop;

  public static int detailCursor;

  /**
   * Quantity picked in a trade, wrapped by cycleQuantity within 1 to the given maximum.
   */
  public static int tradeQuantity;

  /**
   * The equip part chosen on the equip screen, 0 to 3, matching the x/y pairs in EQUIP_POSITIONS.
   */
  public static byte equipCursor;

  /**
   * 0 while moving between parts in handleEquipInput, 1 while picking an item from the list in
   * handleSelectKey.
   */
  public static byte equipMode;

  /** 装备部位的绘制坐标，每两个数为一组x、y */
  public static final short[] EQUIP_POSITIONS = {23, 24, 23, 52, 135, 24, 135, 52};

  /**
   * Per-item lists of effect id/value pairs, appended to new rows by mergeEffects for item levels
   * 0 to 2.
   */
  public static short[][] itemEffects;

  public static byte[][] tabGroups;

  public static byte[][] pages;

  /** 药水使用顺序 */
  public static final byte[] HEALTH_POTIONS = {3, 4, 5};
  /** 药水使用顺序 */
  public static final byte[] MANA_POTIONS = {0, 1, 2};

  /**
   * Each row starts as three shorts {-1, 0, -1}: no item, zero count, not equipped. The zero count
   * lets getCountByItem read 0 from the empty row findSlotIndex returns for an absent item.
   */
  public static final void initSlots() {
    visibleSlots = new byte[120];
    slots = new short[120][3];
    slotCount = 0;
    for (int i = 0; i < 120; i++) {
      slots[i][0] = -1;
      slots[i][2] = -1;
    }
  }

  public static final String getName(int itemIndex) {
    if (itemIndex == -1) {
      return "";
    }
    return itemNames[itemIndex];
  }

  public static final String getColoredName(int itemIndex) {
    if (itemIndex == -1) {
      return "";
    }
    return QUALITY_TAGS[itemQualities[itemIndex]] + itemNames[itemIndex];
  }

  public static final int getItemColor(int itemIndex) {
    if (itemIndex == -1) {
      return 0;
    }
    return QUALITY_COLORS[itemQualities[itemIndex]];
  }

  /**
   * Equipable rows gain two shorts per extra effect after index 6, and that extra count picks the
   * colour: a row of length 9 has one extra pair and gets QUALITY_COLORS[1]. Shorter rows use the
   * item's own quality.
   */
  public static final int getSlotColor(int slotIndex) {
    if (slots[slotIndex].length < 7) {
      return getItemColor(getSlotItem(slotIndex));
    } else {
      return QUALITY_COLORS[(slots[slotIndex].length - 7) / 2];
    }
  }

  public static final String getTitle(int itemIndex) {
    return itemTitles[itemIndex];
  }

  public static final int getLevel(int itemIndex) {
    return itemLevels[itemIndex];
  }

  public static final int getPrice(int itemIndex) {
    if (itemIndex == -1) {
      return 1000;
    }
    return itemPrices[itemIndex];
  }

  /** 获取道具最大持有数量 */
  public static final int getMaxCount(int itemIndex) {
    return itemMaxCounts[itemIndex];
  }

  public static final int getValue(int itemIndex) {
    return itemValues[itemIndex];
  }

  /**
   * 得到界面显示的数值
   *
   * @param itemIndex 道具下标
   * @return 界面显示的数值
   */
  public static final int getDisplayValue(int itemIndex) {
    return itemValues[itemIndex] / 10;
  }

  public static final int getSlotDisplayValue(int slotIndex) {
    return getDisplayValue(getSlotItem(slotIndex));
  }

  public static final int getSlotCount(int slotIndex) {
    return slots[slotIndex][1];
  }

  public static final int getCountByItem(int itemIndex) {
    return getSlotCount(findSlotIndex(itemIndex));
  }

  public static final int getSlotItem(int slotIndex) {
    return slots[slotIndex][0];
  }

  public static final int getItemIndex(int slotIndex) {
    return getSlotItem(slotIndex);
  }

  public static final int getSlotLevel(int slotIndex) {
    return getLevel(getSlotItem(slotIndex));
  }

  /** 道具栏中道具的名称，装备名称后附加额外效果数 */
  public static final String getSlotName(int slotIndex) {
    // The suffix counts extra pairs past index 6: a row of length 11 gives (11 - 7) / 2 = 2 and a
    // name ending in "+2", while length 7 gives the plain name.
    int itemIndex = getSlotItem(slotIndex);
    if (isEquipable(itemIndex)) {
      int effectCount = (slots[slotIndex].length - 7) / 2;
      if (effectCount == 0) {
        return itemNames[itemIndex];
      } else {
        return itemNames[itemIndex] + "+" + effectCount;
      }
    }
    return getName(getSlotItem(slotIndex));
  }

  /** 带品质颜色的道具全名 */
  public static final String getSlotFullName(int slotIndex) {
    int itemIndex = getSlotItem(slotIndex);
    if (isEquipable(itemIndex)) {
      // The same extra-pair count picks the tag: length 9 gives index 1, the green tag, plus the
      // suffix "+1"; length 7 gives the black tag and no suffix.
      int qualityIndex = (slots[slotIndex].length - 7) / 2;
      if (qualityIndex == 0) {
        return QUALITY_TAGS[qualityIndex] + itemNames[itemIndex];
      } else {
        return QUALITY_TAGS[qualityIndex] + itemNames[itemIndex] + "+" + qualityIndex;
      }
    } else {
      return getColoredName(getSlotItem(slotIndex));
    }
  }

  /**
   * 道具是否可装备
   */
  public static final boolean isEquipable(int itemIndex) {
    // Equipable items are indices 25 to 30, which rollRandomSuffix maps to rows 0 to 5 of
    // DropTable.suffixRates.
    return itemIndex >= 25 && itemIndex <= 30;
  }

  /** 根据道具槽下标返回道具槽中指定效果的数值 */
  public static final int findSlotValue(int slotIndex, int fieldIndex) {
    // Pairs start at index 3, after item, count and part. The first pair with a matching id wins,
    // and a missing id yields 0, the same as a zero value.
    for (int i = 3; i < slots[slotIndex].length; i += 2) {
      if (slots[slotIndex][i] == fieldIndex) {
        return slots[slotIndex][i + 1];
      }
    }
    return 0;
  }

  /** 根据道具下标从效果表中返回指定效果的数值 */
  public static final int findEffectValue(int itemIndex, int effectIndex) {
    for (int i = 0; i < itemEffects[itemIndex].length; i += 2) {
      if (itemEffects[itemIndex][i] == effectIndex) {
        return itemEffects[itemIndex][i + 1];
      }
    }
    return 0;
  }

  /**
   * 道具标题加效果表中全部效果的描述
   */
  public static final String buildEffectText(int itemIndex) {
    StringBuffer text = new StringBuffer();
    text.append(getTitle(itemIndex));
    for (int i = 0; i < itemEffects[itemIndex].length; i += 2) {
      appendEffect(text, itemEffects[itemIndex], i);
    }
    return text.toString();
  }

  /**
   * 追加一条效果描述，-1为可镶嵌的空效果
   */
  public static final void appendEffect(StringBuffer text, short[] effectTable, int index) {
    // Id -1 marks an empty socket; ids 8 to 10 have empty text and add nothing from the table.
    if (effectTable[index] == -1) {
      text.append("#回#红#空#空<可镶嵌>");
    } else if (!EFFECT_TEXTS[effectTable[index]].equals("")) {
      text.append(EFFECT_TEXTS[effectTable[index]]);
    }
    // Only ids 0 to 7 print their number, and 6 and 7 add '%', so the pair {6, 15} appends
    // "生命上限+15%". Ids 11 and up state fixed bonuses in their text, and their values are not
    // printed.
    if (effectTable[index] < 8 &&
        effectTable[index] >= 0) {
      text.append(effectTable[index + 1]);
      if (effectTable[index] == 6 || effectTable[index] == 7) {
        text.append('%');
      }
    }
  }

  /** 道具栏中道具的完整描述 */
  public static final String buildDescription(int slotIndex) {
    if (slotIndex > slotCount || slotIndex == -1) {
      return "";
    } else if (slots[slotIndex].length <= 3) {
      // Rows with no effect pairs show only the item title.
      return getTitle(getSlotItem(slotIndex));
    }
    StringBuffer text = new StringBuffer();
    text.append(getTitle(getSlotItem(slotIndex)));
    // Indices 3 to 6 are read as the two base effects; pairs from index 7 on are extra effects,
    // printed after a green and then a black tag.
    for (int effectIndex = 3; effectIndex < 7 &&
             effectIndex < slots[slotIndex].length;
         effectIndex += 2) {
      appendEffect(text, slots[slotIndex], effectIndex);
    }
    text.append("#绿");
    for (int effectIndex = 7;
         effectIndex < slots[slotIndex].length;
         effectIndex += 2) {
      // Extra ids 11 and 17 add a green bonus computed by Game.percentOf from index 4, the value
      // of the first base effect, and 10. Their texts name 10% of weapon attack and armor defense.
      switch (slots[slotIndex][effectIndex]) {
        case 11:
          text.append("+" + Game.percentOf(slots[slotIndex][4], 10));
          break;
        case 17:
          text.append("+" + Game.percentOf(slots[slotIndex][4], 10));
          break;
        default:
          break;
      }
    }
    text.append("#黑");
    for (int effectIndex = 7; effectIndex < slots[slotIndex].length; effectIndex += 2) {
      appendEffect(text, slots[slotIndex], effectIndex);
    }
    return text.toString();
  }

  /**
   * 添加指定下标的道具.
   *
   * @param count 添加数量
   * @return 放入的道具栏格子下标，放不下时为-1
   */
  public static final int applyItem(int itemIndex, int count) {
    int slotIndex;
    if (getMaxCount(itemIndex) == 1) {
      /** 最大持有数为1的道具每件占一个新格子，其他道具叠加到已有格子 */
      slotIndex = addItem(slotCount, itemIndex, count);
    } else {
      // findSlotIndex returns the existing row or slotCount, so a first copy lands in the first
      // empty row and later copies stack onto it.
      slotIndex = findSlotIndex(itemIndex);
      slotIndex = addItem(slotIndex, itemIndex, count);
    }
    // rollSuffixes is cleared after each call, so random sockets apply only to the one applyItem
    // made right after it was set.
    MapScene.checkBannerDone();
    rollSuffixes = false;
    return slotIndex;
  }

  private static int addItem(int slotIndex, int itemIndex, int count) {
    // Row 120 lies past the bag, so a full bag returns -1 and nothing changes.
    if (slotIndex >= 120) {
      return -1;
    }
    // An empty row takes the item, merges its effects and may roll sockets, then counts toward
    // slotCount and refilters the visible list; the bag is not re-sorted here.
    if (slots[slotIndex][0] == -1) {
      slots[slotIndex][0] = (byte) itemIndex;
      slots[slotIndex][1] = (byte) count;
      slots[slotIndex] = mergeEffects(itemIndex, slots[slotIndex]);
      rollRandomSuffix(slotIndex);
      ++slotCount;
      resetSelection();
      refreshVisible();
      return slotIndex;
    }
    // Stacking past the cap is refused whole: adding 3 to 8 with a maximum of 10 returns -1 and
    // keeps 8.
    if (slots[slotIndex][1] + count > getMaxCount(getSlotItem(slotIndex))) {
      return -1;
    }
    slots[slotIndex][1] += count;
    return slotIndex;
  }

  public static final short[] mergeEffects(int itemIndex, short[] inputSlotArray) {
    // Only item levels 0 to 2 copy the item's effect list into the row; other levels keep the bare
    // three fields.
    switch (getLevel(itemIndex)) {
      case 0:
      case 1:
      case 2:
        return Game.concat(inputSlotArray, itemEffects[itemIndex]);
      default:
        return inputSlotArray;
    }
  }

  public static final void rollRandomSuffix(int slotIndex) {
    if (!rollSuffixes) {
      return;
    }
    int itemIndex = getSlotItem(slotIndex);
    if (isEquipable(itemIndex)) {
      // The roll is compared with rising thresholds, and the first rank whose threshold exceeds it
      // gives that many empty sockets. With thresholds {60, 90, 100}, a roll of 75 stops at rank 1
      // and adds one {-1, 0} pair, while a roll at or above every threshold adds none.
      int random = Game.random(100);
      /** 装备下标减25为概率表下标 */
      int tableIndex = itemIndex - 25;
      for (int rank = 0; rank < DropTable.suffixRates[tableIndex].length; ++rank) {
        if (random < DropTable.suffixRates[tableIndex][rank]) {
          for (int i = 0; i < rank; ++i) {
            /** 追加rank条可镶嵌的空效果 */
            slots[slotIndex] = Game.concat(slots[slotIndex], new short[] {-1, 0});
          }
          return;
        }
      }
    }
  }

  public static final int getEffectCount(int slotIndex) {
    return (slots[slotIndex].length - 7) / 2;
  }

  public static final short[] getEffectArray(int slotIndex) {
    // Levels 0 and 1 return a copy of the row's pairs from index 3, sockets included; other levels
    // return the shared item table itself.
    switch (getSlotLevel(slotIndex)) {
      case 0:
      case 1:
        return Game.copyRange(slots[slotIndex], 3, slots[slotIndex].length);
      default:
        return itemEffects[getSlotItem(slotIndex)];
    }
  }

  /**
   * 减少指定下标的道具，若移除完则清除数据
   *
   * @param itemIndex 道具下标
   * @return true=移除成功
   */
  public static final boolean consumeItem(int itemIndex, int count) {
    // An absent item resolves to the empty row at slotCount, whose count is 0, so any positive
    // count returns false.
    return removeFromSlot(findSlotIndex(itemIndex), count);
  }

  public static final boolean removeFromSlot(int slotIndex, int count) {
    // Removal happens only when enough is held; otherwise nothing changes and false is returned.
    if (slots[slotIndex][1] >= count) {
      slots[slotIndex][1] -= count;
      if (slots[slotIndex][1] == 0) {
        /** 数量用完，清空该格 */
        slots[slotIndex][0] = -1;
        slots[slotIndex][2] = -1;
        // The slot also drops its effects and sockets, so the next item put here starts bare.
        slots[slotIndex] = Game.copyRange(slots[slotIndex], 0, 3);
        // compactSlots runs before slotCount drops, so the bubble sort still sees the emptied row.
        // Its item field is -1, priced 1000, so it sinks past every filled row before the count
        // shrinks.
        compactSlots();
        --slotCount;
      }
      return true;
    }
    return false;
  }

  /**
   * 替换格子中的道具，并按新道具重建效果
   */
  public static final void setSlotItem(int slotIndex, int itemIndex) {
    // Keeps the count and equip part but rebuilds the row from its first three fields, dropping
    // earlier effects and sockets, before merging the new item's list.
    slots[slotIndex][0] = (short) itemIndex;
    slots[slotIndex] = mergeEffects(itemIndex, new short[] {slots[slotIndex][0], slots[slotIndex][1], slots[slotIndex][2]});
  }

  /**
   * 根据道具下标寻找所在的道具栏格子. 找不到就返回当前道具数量，即第一个空格子
   */
  public static final int findSlotIndex(int itemIndex) {
    // Only filled rows are searched; a miss returns slotCount, which callers use both as the place
    // to add and as a zero-count lookup.
    for (int i = 0; i < slotCount; i++) {
      if (slots[i][0] == itemIndex) {
        return i;
      }
    }
    return slotCount;
  }

  public static final void updateVisibleList(byte[] levelFilter) {
    visibleCount = 0;
    // The break lists a row once even if its level appears several times in the filter, and row
    // order is kept.
    for (int slotIndex = 0; slotIndex < slotCount; ++slotIndex) {
      for (int j = 0; j < levelFilter.length; ++j) {
        if (slots[slotIndex][0] != -1 &&
            getLevel(slots[slotIndex][0]) ==
                levelFilter[j]) {
          visibleSlots[visibleCount++] = (byte) slotIndex;
          break;
        }
      }
    }
  }

  public static final void resetSelection() {
    selectedSlot = -1;
    selectedItem = -1;
  }

  /** 道具栏内一旦扣除完道具，就紧凑后面的格子 */
  public static final void compactSlots() {
    resetSelection();
    // Sorting reorders the row arrays, so stored selection indices would point at other items;
    // they are cleared first.
    sortSlots();
    // The sort moves slot arrays, so the equipped table is read again from their position fields.
    rebuildEquipped();
    refreshVisible();
  }

  /** 刷新可视格子数组 */
  public static final void refreshVisible() {
    // Before the first draw there is no filter, so this does nothing until drawList or
    // drawItemList sets one.
    if (visibleFilter != null && visibleSlots != null) {
      updateVisibleList(visibleFilter);
    }
  }

  /** 按价格冒泡排序，空格子排到最后 */
  private static void sortSlots() {
    short[] temp;
    // Sorts only the first slotCount rows by ascending getPrice and stops early after a pass with
    // no swap; equal prices keep their order.
    for (int i = 1; i < slotCount; ++i) {
      boolean sorted = true;
      for (int j = 0; j < slotCount - i; ++j) {
        if (getPrice(slots[j][0]) > getPrice(slots[j + 1][0])) {
          temp = slots[j];
          slots[j] = slots[j + 1];
          slots[j + 1] = temp;
          sorted = false;
        }
      }
      if (sorted) {
        break;
      }
    }
  }

  /** 绘制道具列表 */
  public static final void drawList(Graphics g, byte[] filterLevels, int /** 绘制数量 */ rowCount) {
    if (visibleFilter != filterLevels) {
      visibleFilter = filterLevels;
      updateVisibleList(visibleFilter);
    }

    // Entries from scrollTop to scrollTop+rowCount-1 are drawn 19 pixels apart from y 145, and the
    // cursor mark goes on the entry whose list position equals cursorIndex.
    for (int i = scrollTop, row = 0; i < visibleCount && i < scrollTop + rowCount; ++i, ++row) {
      drawSlotEntry(g, visibleSlots[i], 145 + row * 19, i == cursorIndex);
    }
  }

  private static void drawSlotEntry(Graphics g, int slotIndex, int y, boolean focused) {
    final int iconX = 31;
    final int nameX = 90;
    final int anchor = Graphics.HCENTER | Graphics.VCENTER;
    final int cursorX = 132;
    final int cursorFrame = 17;
    final int cursorFlip = 0;
    drawSlotWithHighlight(g, slotIndex, iconX, y, true);
    Game.drawSlotName(g, slotIndex, nameX, y + 6, anchor);

    if (focused) {
      Game.iconSprite.drawFrame(g, cursorFrame, cursorX, y + 6, cursorFlip);
    }
  }

  /** 绘制带数量的道具列表 */
  public static final void drawItemList(Graphics g, byte[] filterLevels, int /** 绘制数量 */ rowCount) {
    if (visibleFilter != filterLevels) {
      visibleFilter = filterLevels;
      updateVisibleList(visibleFilter);
    }

    // Same window as drawList, with 27-pixel rows starting at y 62.
    for (int i = scrollTop, row = 0; i < visibleCount && i < scrollTop + rowCount; ++i, ++row) {
      drawItemEntry(g, visibleSlots[i], 62 + row * 27, i == cursorIndex);
    }
  }

  private static void drawItemEntry(Graphics g, int slotIndex, int y, boolean focused) {
    final int iconX = 19;
    final int nameX = 74;
    final int anchor = Graphics.HCENTER | Graphics.VCENTER;
    final int countX = 116;
    final int cursorX = 137;
    final int cursorFrame = 17;
    final int cursorFlip = 0;
    drawSlotWithHighlight(g, slotIndex, iconX, y - 10, true);
    Game.drawSlotName(g, slotIndex, nameX, y, anchor);
    g.setColor(0);
    // The count is drawn left-aligned from countX and "×" right-aligned to it, so the two meet at
    // that x.
    g.drawString(String.valueOf(getSlotCount(slotIndex)), countX, y + 3, Graphics.VCENTER | Graphics.LEFT);
    g.drawString("×", countX, y + 3, Graphics.VCENTER | Graphics.RIGHT);
    if (focused) {
      Game.iconSprite.drawFrame(g, cursorFrame, cursorX, y, cursorFlip);
    }
  }

  /**
   * Page rows hold item indices rather than row indices; drawPageEntry prints getValue raw,
   * without the division by 10.
   */
  public static final byte[] getCurrentPage() {
    return pages[currentPage];
  }

  public static final byte getSelectedPageValue() {
    return pages[currentPage][cursorIndex];
  }

  /** 绘制当前页列表 */
  public static final void drawPageList(Graphics g, byte[] displayPage, int /** 绘制数量 */ rowCount) {
    for (int i = scrollTop, row = 0; i < displayPage.length && i < scrollTop + rowCount; ++i, ++row) {
      drawPageEntry(g, displayPage[i], 64 + row * 28, i == cursorIndex);
    }
  }

  private static void drawPageEntry(Graphics g, int itemIndex, int y, boolean focused) {
    final int iconX = 19;
    final int nameX = 74;
    final int anchor = Graphics.HCENTER | Graphics.VCENTER;
    final int valueX = 123;
    final int cursorX = 144;
    final int cursorFrame = 17;
    final int cursorFlip = 0;
    Game.itemSprite.drawFrame(g, itemIndex, iconX, y - 10, 0);
    Game.drawItemName(g, itemIndex, nameX, y, anchor);
    g.setColor(0);
    g.drawString(String.valueOf(getValue(itemIndex)), valueX, y, anchor);
    if (focused) {
      Game.iconSprite.drawFrame(g, cursorFrame, cursorX, y, cursorFlip);
    }
  }

  public static final byte moveCursor(int columnCount, int rowCount) {
    return handleNavigation(columnCount, visibleCount, rowCount);
  }

  /**
   * 列表光标移动
   *
   * @param columnCount 列表列数
   * @param totalItems  列表项总数
   * @param rowCount    最大显示绘制行数
   * @return 有按键处理时为0，否则为-1
   */
  public static final byte handleNavigation(int columnCount, int totalItems, int /** 最大显示绘制行数 */ rowCount) {
    // Two masks step columnIndex through 0 to columnCount-1 with wrap-around and send the cursor
    // back to the top; they are ignored for single-column lists.
    if (MainCanvas.isRepeated(65600) && columnCount > 1) {
      if (columnIndex < columnCount - 1) {
        ++columnIndex;
        resetScroll();
      } else {
        columnIndex = 0;
        resetScroll();
      }
    } else if (MainCanvas.isRepeated(32784) && columnCount > 1) {
      if (columnIndex > 0) {
        --columnIndex;
        resetScroll();
      } else {
        columnIndex = columnCount - 1;
        resetScroll();
      }
    } else if (MainCanvas.isRepeated(8196)) {
      if (scrollTop > 0) {
        if (cursorIndex > scrollTop) {
          --cursorIndex;
        } else {
          --scrollTop;
          --cursorIndex;
        }
      } else {
        if (cursorIndex > 0) {
          --cursorIndex;
        }
      }
    } else if (MainCanvas.isRepeated(16640)) {
      if (scrollTop + rowCount < totalItems) {
        if (cursorIndex < scrollTop + rowCount - 1) {
          ++cursorIndex;
        } else {
          ++scrollTop;
          ++cursorIndex;
        }
      } else {
        if (cursorIndex < totalItems - 1) {
          ++cursorIndex;
        }
      }

      // If the list has shrunk below the cursor, this key puts the cursor on the last item and the
      // window on the last full page: 5 items and rowCount 4 give cursor 4 and scrollTop 1.
      if (cursorIndex >= totalItems && totalItems > 0) {
        cursorIndex = totalItems - 1;
        scrollTop = Math.max(0, totalItems - rowCount);
      }
    } else {
      return -1;
    }
    return 0;
  }

  /** 切换分类时回到列表开头 */
  public static final void resetScroll() {
    scrollTop = 0;
    cursorIndex = 0;
    resetSelection();
  }

  /** 在1到maxCount之间循环切换 */
  public static final void cycleQuantity(int maxCount) {
    // With maxCount 5, one mask turns 5 into 1 and the other turns 1 into 5.
    if (MainCanvas.isRepeated(65600)) {
      ++tradeQuantity;
      if (tradeQuantity > maxCount) {
        tradeQuantity = 1;
      }
    } else if (MainCanvas.isRepeated(32784)) {
      --tradeQuantity;
      if (tradeQuantity < 1) {
        tradeQuantity = maxCount;
      }
    }
  }

  /**
   * 存档读写游标
   */
  public static int dataCursor = 0;

  /**
   * Big-endian, high byte first: bytes 1 and 44 give 300, and dataCursor advances by two.
   */
  public static final short readShort(byte[] data) {
    return (short) (((data[dataCursor++] & 0xFF) << 8) |
                    ((data[dataCursor++] & 0xFF) << 0));
  }

  public static final void writeShort(byte[] data, int value) {
    data[dataCursor++] = (byte) ((value >> 8) & 0xFF);
    data[dataCursor++] = (byte) ((value >> 0) & 0xFF);
  }

  /**
   * Layout is one byte for slotCount, then for each slot one length byte followed by its shorts,
   * big-endian. slotCount and lengths must fit a byte. The buffer is at least 1200 bytes and
   * grows to hold every slot.
   */
  public static final byte[] serialize() {
    // Two rows of lengths 3 and 9 need 1 + (1 + 6) + (1 + 18) = 27 bytes, so the 1200-byte minimum
    // applies.
    int size = 1;
    for (int i = 0; i < slotCount; ++i) {
      size += 1 + slots[i].length * 2;
    }
    byte[] data = new byte[Math.max(1200, size)];
    dataCursor = 0;
    data[dataCursor++] = slotCount;
    for (int i = 0; i < slotCount; ++i) {
      data[dataCursor++] = (byte) slots[i].length;
      for (int j = 0; j < slots[i].length; ++j) {
        writeShort(data, slots[i][j]);
      }
    }
    return data;
  }

  public static final void deserialize(byte[] data) {
    // A buffer whose first two bytes are -1 is not read, and the current bag stays.
    if (data[0] == -1 && data[1] == -1) {
      return;
    }
    dataCursor = 0;
    // Only slotCount and the rows below it are replaced; rows above keep their old arrays, and
    // equippedSlots and visibleSlots are not rebuilt here.
    slotCount = data[dataCursor++];
    for (int slotIndex = 0; slotIndex < slotCount; ++slotIndex) {
      slots[slotIndex] = new short[data[dataCursor++]];
      for (int j = 0; j < slots[slotIndex].length; ++j) {
        slots[slotIndex][j] = readShort(data);
      }
    }
  }

  public static final void handleEquipInput() {
    /** 切换当前选中部位 */
    if (MainCanvas.isRepeated(98384)) {
      if (equipCursor <= 1) {
        equipCursor = 2;
      } else {
        equipCursor = 0;
      }
    } else if (MainCanvas.isRepeated(8196)) {
      --equipCursor;
      if (equipCursor < 0) {
        equipCursor = /** 槽数-1 */ 3;
      }
    } else if (MainCanvas.isRepeated(16640)) {
      ++equipCursor;
      if (equipCursor > /** 槽数-1 */ 3) {
        equipCursor = 0;
      }
    } else if (MainCanvas.isHeld(393248)) {
      equipMode = 1;
      resetCursors();
    }
  }

  public static final void resetCursors() {
    columnIndex = /** 道具栏列数 */ 0;
    cursorIndex = /** 当前选中道具 */ 0;
    scrollTop = /** 最上显示道具 */ 0;
    detailCursor = 0;
  }

  /** 确认后给当前部位装备选中的道具，装备时返回true */
  public static final boolean handleSelectKey() {
    // Confirming in list mode equips the row under the cursor to the part chosen by equipCursor
    // and returns to part mode. Mask 524288 leaves without equipping, and any other input moves
    // the cursor in a one-column, two-row list.
    if (MainCanvas.isHeld(393248) &&
        visibleCount > 0) {
      equipItem(visibleSlots[cursorIndex], equipCursor);
      equipMode = 0;
      return true;
    }
    if (MainCanvas.isHeld(524288)) {
      equipMode = 0;
    } else {
      moveCursor(1, 2);
    }
    return false;
  }

  public static final boolean canUseItem(int level) {
    // An empty list gives false before visibleSlots is read.
    return visibleCount > 0 &&
        /** 道具栏内选中的道具使用等级 */
        level >= getRequirement(visibleSlots[cursorIndex]);
  }

  /** 道具栏内选中道具使用等级 */
  public static final int getRequirement(int slotIndex) {
    return itemRequirements[getSlotItem(slotIndex)];
  }

  public static final int getRequirementByIndex(int itemIndex) {
    return itemRequirements[itemIndex];
  }

  public static final void rebuildEquipped() {
    // Starts from four empty parts and records each filled row under its part field; if two rows
    // claim one part, the later row wins.
    equippedSlots = new int[] {-1, -1, -1, -1};
    for (int i = 0; i < slotCount; ++i) {
      if (slots[i].length > 2 && slots[i][2] != -1) {
        equippedSlots[slots[i][2]] = i;
      }
    }
  }

  public static final void equipItem(int slotIndex, int equipSlot) {
    // The row that wore this part before has its part field cleared, so only the new row claims
    // it.
    if (equippedSlots[equipSlot] != -1) {
      slots[equippedSlots[equipSlot]][2] = -1;
    }
    slots[slotIndex][2] = (short) equipSlot;
    equippedSlots[equipSlot] = slotIndex;

  }

  /**
   * 按道具下标装备到指定部位
   */

  public static final void equipItemByIndex(int itemIndex, int equipSlot) {
    equipItem(findSlotIndex(itemIndex), equipSlot);
  }

  public static final void drawEquipped(Graphics graphics) {
    for (int position = 0; position < 4; ++position) {
      // Part i takes its x and y from EQUIP_POSITIONS[2i] and [2i+1], so part 2 is drawn at (135,
      // 24); the cursor frame goes 20 right and 10 down from the chosen part.
      if (equippedSlots[position] != -1) {
        drawSlotWithHighlight(graphics, equippedSlots[position], EQUIP_POSITIONS[position << 1], EQUIP_POSITIONS[(position << 1) + 1], false);
      }
      if (position == equipCursor) {
        Game.iconSprite.drawFrame(
            graphics,
            17,
            EQUIP_POSITIONS[position << 1] + 20,
            EQUIP_POSITIONS[(position << 1) + 1] + 10,
            0);
      }
    }
  }

  public static final byte getEquippedLevel() {
    // Item 25 in part 0 gives 7; an empty part gives 0.
    return equippedSlots[0] == -1 ? 0 : (byte) (getSlotItem(equippedSlots[0]) - 18);
  }

  public static final void drawSlotWithHighlight(Graphics g, int slotIndex, int x, int y, boolean showEquippedArrow) {
    Game.itemSprite.drawFrame(g, getItemIndex(slotIndex), x, y, 0);
    // The equipped mark appears only when asked for and when the row's part field is set.
    if (showEquippedArrow && slots[slotIndex][2] != -1) {
      Game.iconSprite.drawFrame(g, 28, x + 14, y + 20, 0);
    }
  }

  /**
   * 使用指定道具.
   *
   * @param unit      道具使用目标
   * @param itemIndex 道具下标
   * @return 作用结果，未知道具为false
   */
  public static final boolean useItem(Unit unit, int itemIndex) {
    switch (itemIndex) {
      case 0:
        // Items 0 to 2 restore MP (MANA_POTIONS) and 3 to 5 HP (HEALTH_POTIONS), 25, 40 and 65
        // percent of the maximum, each scaled by attrs[9] + 100.
        return MapScene.changeMpPercent(unit, Game.percentOf(25, Game.attrs[9] + 100), false);
      case 1:
        return MapScene.changeMpPercent(unit, Game.percentOf(40, Game.attrs[9] + 100), false);
      case 2:
        return MapScene.changeMpPercent(unit, Game.percentOf(65, Game.attrs[9] + 100), false);
      case 3:
        return MapScene.changeHpPercent(unit, Game.percentOf(25, Game.attrs[9] + 100), false);
      case 4:
        return MapScene.changeHpPercent(unit, Game.percentOf(40, Game.attrs[9] + 100), false);
      case 5:
        return MapScene.changeHpPercent(unit, Game.percentOf(65, Game.attrs[9] + 100), false);
      default:
        return false;
    }
  }

  /**
   * 按顺序使用第一个有存货的道具，返回其下标，没有时返回-1
   */

  private static int useFirstAvailable(Unit player, byte[] priorities) {
    // Items are tried in the given order, so HEALTH_POTIONS uses item 3 before 4 and 5. One unit
    // is removed after useItem, whatever it returns.
    for (int i = 0; i < priorities.length; ++i) {
      // An absent item maps to the empty row at slotCount, whose zero count skips it.
      int slotIndex = findSlotIndex(priorities[i]);
      if (getSlotCount(slotIndex) > 0) {
        useItem(player, priorities[i]);
        removeFromSlot(slotIndex, 1);
        return priorities[i];
      }
    }
    return -1;
  }

  public static final int useHealthPotion(Unit player) {
    return useFirstAvailable(player, HEALTH_POTIONS);
  }

  public static final int useManaPotion(Unit player) {
    return useFirstAvailable(player, MANA_POTIONS);
  }
}
