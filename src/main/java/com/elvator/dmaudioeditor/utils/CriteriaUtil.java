package com.elvator.dmaudioeditor.utils;

/**
 * 查询条件工具：生成发给服务端的排序规则
 */
public class CriteriaUtil {

    /**
     * 排序规则
     * @param field 排序字段，如 playCount、shareDate
     * @param dir 1 降序，其它 升序
     * @return 如 "playCount desc"
     */
    public static String orderByRule(String field, int dir) {
        return field + (dir == 1 ? " desc" : " asc");
    }
}
