package com.jalnenor;

import java.util.ArrayList;

/**
 * Contract for loading more items of type T from a given position, returned as a list.
 */
public interface ISupportIncrementalLoading<T>
{
   ArrayList<T> LoadMoreItemsAsync(int position);
}
