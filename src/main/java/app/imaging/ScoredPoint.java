/*
 * A point whose x and y go to p_2, plus a fixed score and count.
 */
package app.imaging;

import J1.p_2;

public final class ScoredPoint extends p_2 {

  public final float score;
  public final int count;

  public ScoredPoint(float x, float y, float score, int count) {
    super(x, y);
    this.score = score;
    this.count = count;
  }
}
