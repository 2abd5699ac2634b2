/*
 * An ArrayList with a linear search that returns the index of the first element equal to the
 * argument, or -1. Because equals is called on the argument, it must not be null.
 */
package org.test.flashtest.viewer.comic;

import java.util.ArrayList;

public class SearchableList extends ArrayList {
  private boolean enabled = true;

  @Override
  public void clear() {
    super.clear();
  }

  public Integer findIndex(Object object) {
    int index = -1;
    for (int i = 0; i < this.size(); i++) {
      if (object.equals(get(i))) {
        index = i;
        break;
      }
    }
    return index;
  }
}
