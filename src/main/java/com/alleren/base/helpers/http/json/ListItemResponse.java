package com.alleren.base.helpers.http.json;

import java.util.List;

/**
 * Server reply of the shape {success, message, data}, with a list of items as data. Parse it with
 * JSON.parseObject(text, new TypeReference<ListItemResponse<T>>(){}).
 */
public class ListItemResponse<T> extends SingleItemResponse<List<T>> {
}
