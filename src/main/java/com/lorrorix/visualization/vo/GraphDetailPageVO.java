/*
 * One page of graph detail records with paging counters; Lombok @Data generates the accessors.
 */
package com.lorrorix.visualization.vo;

import java.util.List;

import lombok.Data;

/**
 * 分页VO
 * */
@Data
public class GraphDetailPageVO {
    
    private int page;
    
    private int pageSize;
    
    private int total;
    
    private int totalPage;
    
    private List<GraphDetailVO> records;
    
}
