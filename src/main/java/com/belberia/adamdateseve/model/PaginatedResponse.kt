/*
 * Generic page of API results: the items in data, plus page numbers, item ranges and the URLs of
 * neighbouring pages.
 */
package com.belberia.adamdateseve.model

data class PaginatedResponse<T>(
    val current_page: Int,
    var data: List<T>,
    val from: Int,
    val next_page_url: String,
    val path: String,
    val per_page: Int,
    val prev_page_url: String,
    val to: Int
)
