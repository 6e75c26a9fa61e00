/*
 * Defines period types and their positions in one period list of 42 entries: years at 0 to 5,
 * half-years at 6 to 17, quarters at 18 to 29, months at 30 to 41, with ALL covering 0 to 41. The
 * short name is the suffix placed in period names, index orders the common types, and
 * getEnumByValue and valueMapItemList work only on the four common types.
 */
package kd.tmc.tda.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期间类型：年、半年、季、月，简称用于期间名称（如 2024H1、2024Q2）
 * <p>start..end 为该类型在期间清单（FinanceCostDateHelper.getAllQueryDateList）中的序号范围，end 为当前期间；ALL 为全部期间类型</p>
 */
public enum DateRangeEnum {

    /**
     * ALL has index -1 and is left out of getCommonEnums, so lookups by value and the drop-down
     * list never return it.
     */
    ALL("all", "", "全部", "DateRangeEnum_4", -1, 0, 41),
    YEAR("year", "", "年", "DateRangeEnum_0", 0, 0, 5),
    HALF_YEAR("half", "H", "半年", "DateRangeEnum_1", 1, 6, 17),
    SEASON("season", "Q", "季", "DateRangeEnum_2", 2, 18, 29),
    MONTH("month", "", "月", "DateRangeEnum_3", 3, 30, 41);

    private final String value;
    private final String shortName;
    private final String text;
    private final String resId;
    private final int index;
    private final int start;
    private final int end;

    DateRangeEnum(String value, String shortName, String text, String resId, int index, int start, int end) {
        this.value = value;
        this.shortName = shortName;
        this.text = text;
        this.resId = resId;
        this.index = index;
        this.start = start;
        this.end = end;
    }

    public String getValue() {
        return value;
    }

    public String getShortName() {
        return shortName;
    }

    public String getText() {
        // Localized on each call from the tmc-tda-common resources.
        return ResManager.loadKDString(text, resId, "tmc-tda-common");
    }

    public int getIndex() {
        return index;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * 按值取期间类型
     *
     * @param value 期间类型值
     * @return 期间类型，值为空或未知时为月
     */
    public static DateRangeEnum getEnumByValue(String value) {
        // Only the four common types are searched, so "all", null or any unknown value returns
        // MONTH rather than ALL.
        for (DateRangeEnum item : getCommonEnums()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return MONTH;
    }

    /**
     * @return 年、半年、季、月，按 index 排列
     */
    public static List<DateRangeEnum> getCommonEnums() {
        // A new fixed-size list on each call; add or remove throws UnsupportedOperationException.
        return Arrays.asList(YEAR, HALF_YEAR, SEASON, MONTH);
    }

    /**
     * 下拉列表项：年、半年、季、月
     *
     * @return 值、名称交替排列
     */
    public static String[] valueMapItemList() {
        List<DateRangeEnum> ranges = getCommonEnums();
        // Four types give eight entries, ordered "year", its text, "half", its text, "season", its
        // text, "month", its text.
        String[] items = new String[ranges.size() * 2];
        for (int i = 0; i < ranges.size(); i++) {
            items[2 * i] = ranges.get(i).value;
            items[2 * i + 1] = ranges.get(i).getText();
        }
        return items;
    }
}
