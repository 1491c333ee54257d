/*
 * Lets the data binding runtime turn a layout resource id or a root-view tag into the binding
 * class for item_courselist, and turn property ids into names. Unknown layouts yield null or 0, so
 * the runtime can fall back to the mapper returned by collectDependencies.
 */
package com.welrerel.gushi;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.welrerel.gushi.databinding.ItemCourselistBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Any positive value works here, since 0 means the layout is not handled.
   */
  private static final int LAYOUT_ITEMCOURSELIST = 4;
  /**
   * Translates resource ids to the local constants. SparseIntArray.get returns 0 for any id
   * not listed.
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(4);

  static {
    layoutIdMap.put(R.layout.item_courselist, LAYOUT_ITEMCOURSELIST);
  }

  @Override
   public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMCOURSELIST: {
          // The root view tag must match exactly. A view tagged for another variant or layout is
          // rejected, and the message includes the received tag.
          if ("layout/item_courselist_0".equals(tag)) {
            return new ItemCourselistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_courselist is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
   public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The switch below has no cases, so this returns null for every input. The one exception is
    // when a registered layout's first view has no tag, which throws.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
   public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverse of the tag check above: "layout/item_courselist_0" gives R.layout.item_courselist,
    // and any other tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
   public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids outside 0 to 2.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
   public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "albumList");
      sKeys.put(2, "courseList");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);

    static {
      sKeys.put("layout/item_courselist_0", R.layout.item_courselist);
    }
  }
}
