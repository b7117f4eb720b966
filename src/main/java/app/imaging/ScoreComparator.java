/*
 * Orders ScoredPoint values by ascending score, using Float.compare, so NaN sorts after every
 * number.
 */
package app.imaging;

import java.io.Serializable;
import java.util.Comparator;

public final class ScoreComparator implements Comparator<ScoredPoint>, Serializable {

  @Override
  public final int compare(ScoredPoint center1, ScoredPoint center2) {
    return Float.compare(center1.score, center2.score);
  }
}
