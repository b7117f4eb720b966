/*
 * Holds two untyped references, and each method casts primary and secondary to the types it needs,
 * so a holder works only with the methods that match what its constructor stored. The int
 * constructor picks that storage by kind. Kind 9 gives a head node and a HashMap for put,
 * pollForKey, evictOne and toString. Kind 10 gives a lock map and a pool for releaseLock, and kind
 * 11 gives a cache and a pool for computeHashKey. Kind 4 leaves both fields null, and every other
 * kind gets a cache and an AtomicReference for the adapter lookups. The bit-matrix constructor
 * serves measureRunLength, measureLineWidth, estimateModuleSize and findPatternInRegion.
 */
package app.imaging;

import J1.j_2;
import J1.q_2;

import K0.o_2;

import M0.h0_2;

import X0.p_2;
import X0.w_2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.M_2;

import app.prefs.d0_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import l1.x_2;

import n0.i_2;
import n0.l_2;

import q0.A_2;
import q0.k_2;

import r1.r_2;

import s0.g_2;

import x0.n_2;
import x0.v_2;

public final class TypedHolder
    implements k0.a_2, o0.d_2, l_2, n_2 {

  /**
   * Read only by toString: 1 prints secondary, 9 lists the grouped entries, and any other value
   * falls back to Object.toString.
   */
  public final int kind;

  public Object primary;
  public Object secondary;

  /**
   * Takes secondary before primary, the reverse of the four-argument constructor, so callers must
   * match this order.
   */
  public TypedHolder(Object secondary, Object primary, int kind) {
    this.kind = kind;
    this.secondary = secondary;
    this.primary = primary;
  }

  /**
   * Takes the Bitmap out of the resource's BitmapDrawable, wraps it with the r0.b_2 in primary,
   * and returns whatever the x0.b_2 in secondary reports for writing it to file.
   */
  @Override
  public boolean c(Object resource, File file, i_2 options) {
    q0.x_2 drawableResource = (q0.x_2) resource;
    x0.c_2 bitmapResource = new x0.c_2(((BitmapDrawable) drawableResource.get()).getBitmap(), (r0.b_2) this.primary);
    return ((x0.b_2) this.secondary).c(bitmapResource, file, options);
  }

  @Override
  public int a(i_2 options) { return 2; }

  /**
   * Primary must be the load being awaited and secondary the A_2 generator that started it.
   */
  @Override
  public void e(Object data) {
    A_2 generator = (A_2) this.secondary;
    u0.n_2 loadData = (u0.n_2) this.primary;

    u0.n_2 current = generator.f;
    // Only the load that generator.f still tracks is handled; a callback for any other load, or
    // when generator.f is null, is dropped.
    if (current != null && current == loadData) {
      k_2 strategy = generator.a.p;

      // Present data whose fetcher source the strategy accepts is kept in generator.e and
      // announced with b.l(). Null data or a refused source goes straight to b.a with the source
      // key, fetcher, source and original key.
      if (data != null && strategy.a(loadData.c.f())) {
        generator.e = data;
        generator.b.l();
      } else {
        n0.f sourceKey = loadData.a;
        o0.e_2 fetcher = loadData.c;
        int dataSource = fetcher.f();
        q0.d_2 originalKey = generator.g;
        generator.b.a(sourceKey, data, fetcher, dataSource, originalKey);
      }
    }
  }

  /**
   * Uses the same identity check as e, then forwards the failure to b.c with the generator's
   * original key rather than the load's own key.
   */
  @Override
  public void d(Exception failure) {
    A_2 generator = (A_2) this.secondary;
    u0.n_2 loadData = (u0.n_2) this.primary;

    u0.n_2 current = generator.f;
    if (current != null && current == loadData) {
      q0.d_2 originalKey = generator.g;
      o0.e_2 fetcher = loadData.c;
      int dataSource = fetcher.f();
      generator.b.c(originalKey, failure, fetcher, dataSource);
    }
  }

  /**
   * Each typed accessor checks node.w() first and returns null for any other value, so a
   * mismatched type yields null instead of a conversion.
   */
  @Override
  public String n() {
    X0.l_2 node = (X0.l_2) this.secondary;
    return node.w() == 9 ? node.k() : null;
  }

  /**
   * l, o and k all accept the same w() value 6 and differ only in which getter (g, i or e)
   * supplies the number.
   */
  @Override
  public Integer l() {
    X0.l_2 node = (X0.l_2) this.secondary;
    return node.w() == 6 ? Integer.valueOf(node.g()) : null;
  }

  @Override
  public Long o() {
    X0.l_2 node = (X0.l_2) this.secondary;
    return node.w() == 6 ? Long.valueOf(node.i()) : null;
  }

  @Override
  public Double k() {
    X0.l_2 node = (X0.l_2) this.secondary;
    return node.w() == 6 ? Double.valueOf(node.e()) : null;
  }

  @Override
  public Boolean p() {
    X0.l_2 node = (X0.l_2) this.secondary;
    return node.w() == 3 ? Boolean.valueOf(node.c()) : null;
  }

  /**
   * Turns the node into a parser with the w_2 in primary, then asks that parser's codec for an
   * Object[]; any IOException becomes i0.a_2 with the cause attached.
   */
  @Override
  public Object as() {
    try {
      x_2 parser = ((w_2) this.primary).i((X0.l_2) this.secondary);
      w_2 codec = parser.l;
      if (codec == null) throw new IllegalStateException("No ObjectCodec defined for parser, needed for deserialization");
      else return codec.h(parser, Object[].class);
    } catch (IOException e) {
      throw new i0.a_2("Couldn't map the Claim value to ".concat("Object[]"), e);
    }
  }

  /**
   * The long is treated as seconds and scaled to milliseconds, so 1,700 becomes new
   * Date(1,700,000); node.p() must be true or null is returned.
   */
  @Override
  public Date h() {
    X0.l_2 node = (X0.l_2) this.secondary;
    if (!node.p()) {
      return null;
    }
    long seconds = node.i();
    return new Date(seconds * 1000L);
  }

  @Override
  public boolean r()
  {
    return false;
  }

  /**
   * Walks from the start toward the end over the primary P1.b_2 with integer line steps. It
   * returns d0_2.g of the point where the state would pass 2 and the start point; if the walk ends
   * in state 2 it uses the point one step past the end instead, and otherwise it returns NaN.
   */
  public float measureRunLength(int fromX, int fromY, int toX, int toY) {
    // walk along the longer axis
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    // Swapping makes x the axis that changes most, so each step moves x by one and y by at most
    // one; realX and realY undo the swap for each lookup.
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    // Starting at -dx/2 spreads the y steps evenly. For dx=10 and dy=3 the error goes -5, -2, 1,
    // so y steps after the second pixel and the error drops to -9.
    int error = -dx / 2;
    int ystep = -1;
    int xstep = fromX < toX ? 1 : -1;

    if (fromY < toY) ystep = 1;

    // xLimit is one past toX, so the end pixel itself is examined.
    int xLimit = toX + xstep;
    int y = fromY;
    int state = 0;

    for (int x = fromX; x != xLimit; x += xstep) {
      int realX = steep ? y : x;
      int realY = steep ? x : y;

      // state 1 looks for white pixels, states 0 and 2 for black ones
      if ((state == 1) == ((P1.b_2) this.primary).b(realX, realY)) {
        // In state 2 the advance condition ends the walk. The current x and y are in walking
        // coordinates, and fromX and fromY were swapped the same way, so both points share one
        // frame.
        if (state == 2) {
          return d0_2.g(x, y, fromX, fromY);
        }
        state++;
      }

      error += dy;
      if (error > 0) {
        // Once y has reached toY, the walk stops instead of stepping past the end row.
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    if (state == 2) return d0_2.g(xLimit, toY, fromX, fromY);
    return Float.NaN;
  }

  /**
   * Finds or creates the entry for key, moves it just after the head, and removes and returns the
   * last value in its list. It returns null when that list is empty or missing, leaving the entry
   * linked.
   */
  public Object pollForKey(r0.i_2 key) {
    HashMap entries = (HashMap) this.secondary;
    r0.d_2 entry = (r0.d_2) entries.get(key);
    if (entry == null) {
      entry = new r0.d_2(key);
      entries.put(key, entry);
    } else {
      // The map already holds an equal key in the entry, so the lookup key is not stored and
      // key.a() is called on it.
      key.a();
    }
    // unlink the entry and move it right after the head
    r0.d_2 previous = entry.d;
    // c is the next link and d the previous one. These two writes take the entry out of the list,
    // and the four below place it between head and head.c.
    previous.c = entry.c;
    entry.c.d = previous;
    r0.d_2 head = (r0.d_2) this.primary;
    entry.d = head;
    entry.c = head.c;
    entry.c.d = entry;
    entry.d.c = entry;
    ArrayList values = entry.b;
    int size = values != null ? values.size() : 0;
    Object removed = null;
    // Values come off the end of the list, so the value put most recently for this key is returned
    // first.
    if (size > 0) {
      ArrayList entryValues = entry.b;
      removed = entryValues.remove(size - 1);
    }
    return removed;
  }

  /**
   * Adds the run toward the end to a run in the mirrored direction, shortened to stay inside the
   * matrix, and subtracts 1.0 from their sum; NaN from either run makes the result NaN.
   */
  public float measureLineWidth(int fromX, int fromY, int toX, int toY) {
    float result = this.measureRunLength(fromX, fromY, toX, toY);
    P1.b_2 matrix = (P1.b_2) this.primary;
    // mirror the line through the start point, clipped to the matrix bounds
    int otherToX = fromX - (toX - fromX);
    float scaleX;
    // For fromX=10 and toX=30, otherToX is -10; scaleX becomes 10/20 = 0.5 and otherToX is clamped
    // to 0, so the y offset below is halved too.
    if (otherToX < 0) {
      scaleX = (float) fromX / (fromX - otherToX);
      otherToX = 0;
    } else if (otherToX >= matrix.a) {
      scaleX = (float) (matrix.a - 1 - fromX) / (otherToX - fromX);
      otherToX = matrix.a - 1;
    } else scaleX = 1.0F;

    int otherToY = (int) (fromY - (toY - fromY) * scaleX);
    float scaleY;
    if (otherToY < 0) {
      scaleY = (float) fromY / (fromY - otherToY);
      otherToY = 0;
    } else if (otherToY >= matrix.b) {
      scaleY = (float) (matrix.b - 1 - fromY) / (otherToY - fromY);
      otherToY = matrix.b - 1;
    } else scaleY = 1.0F;

    // When y also had to be clamped, scaleY shrinks the x offset by the same ratio, so both
    // offsets keep their proportion.
    int otherX = (int) ((otherToX - fromX) * scaleY + fromX);
    return this.measureRunLength(fromX, fromY, otherX, otherToY) + result - 1.0F;
  }

  /**
   * Appends value to key's list and creates the entry at the tail on first use; an existing entry
   * keeps its place, since only pollForKey moves entries.
   */
  public void put(r0.i_2 key, Object value) {
    HashMap entries = (HashMap) this.secondary;
    r0.d_2 entry = (r0.d_2) entries.get(key);
    if (entry == null) {
      entry = new r0.d_2(key);
      entry.d = entry;
      // link the new entry in front of the head, i.e. at the tail
      r0.d_2 head = (r0.d_2) this.primary;
      // These four writes splice the entry between the old tail head.d and the head.
      entry.d = head.d;
      entry.c = head;
      head.d = entry;
      entry.d.c = entry;
      entries.put(key, entry);
    } else {
      key.a();
    }

    if (entry.b == null) entry.b = new ArrayList<>();

    entry.b.add(value);
  }

  /**
   * Decrements the holder count of the lock under safeKey. The last release removes it from the
   * map and offers it to the pool in secondary, but only while the pool holds fewer than 10.
   */
  public void releaseLock(String safeKey) {
    s0.b_2 writeLock;
    synchronized (this) {
      Object found = ((HashMap) this.primary).get(safeKey);
      h0_2.h(found, "Argument must not be null");
      writeLock = (s0.b_2) found;
      int holders = writeLock.b;
      // A release without a matching count fails here, before the count can go negative.
      if (holders < 1) throw new IllegalStateException("Cannot release a lock that is not held, " + "safeKey: " + safeKey + ", interestedThreads: " + writeLock.b);
      --holders;
      writeLock.b = holders;
      if (holders == 0) {
        s0.b_2 removed = (s0.b_2) ((HashMap) this.primary).remove(safeKey);
        if (!removed.equals(writeLock)) throw new IllegalStateException("Removed the wrong lock, expected to remove: " + writeLock + ", but actually removed: " + removed + ", safeKey: " + safeKey);
        B0.b_2 lockPool = (B0.b_2) this.secondary;
        synchronized (lockPool.a) {
          if (lockPool.a.size() < 10) {
            lockPool.a.offer(removed);
          }
        }
      }
    }
    // Runs after the monitor on this is left, on the lock captured inside it; by then the count
    // and the map are already updated.
    writeLock.a.unlock();
  }

  /**
   * Measures the line in both directions. Two valid results are averaged after dividing by 7 (70
   * and 84 give 154/14 = 11); if one is NaN the other alone is divided by 7, and two NaNs give
   * NaN.
   */
  public float estimateModuleSize(ScoredPoint first, ScoredPoint second) {
    float fromFirst = this.measureLineWidth(((int) first.a), ((int) first.b), ((int) second.a), ((int) second.b));
    float fromSecond = this.measureLineWidth(((int) second.a), ((int) second.b), ((int) first.a), ((int) first.b));

    if (Float.isNaN(fromFirst)) return fromSecond / 7.0F;
    else {
      if (Float.isNaN(fromSecond)) return fromFirst / 7.0F;
      else return (fromFirst + fromSecond) / 14.0F;
    }
  }

  /**
   * Searches a region around the estimate, reaching allowanceFactor × moduleSize each way and
   * clipped to the matrix. It returns the first result finder.b confirms, else the first element
   * of the finder's list, else throws j_2.c.
   */
  public a_2 findPatternInRegion(float moduleSize, int estimateX, int estimateY, float allowanceFactor) throws j_2 {
    int allowance = (int) (allowanceFactor * moduleSize);
    int left = Math.max(0, estimateX - allowance);
    P1.b_2 matrix = (P1.b_2) this.primary;
    int searchWidth = Math.min(matrix.a - 1, estimateX + allowance) - left;
    // With moduleSize 4 and factor 2 the allowance is 8; estimateX 3 clips left to 0 and the width
    // to 11, which is under 12, so j_2.c is thrown.
    float minimumSize = 3.0F * moduleSize;
    if (searchWidth < minimumSize) {
      throw j_2.c;
    }
    int top = Math.max(0, estimateY - allowance);
    int searchHeight = Math.min(matrix.b - 1, estimateY + allowance) - top;
    if (searchHeight < minimumSize) {
      throw j_2.c;
    }
    b_2 finder = new b_2((P1.b_2) this.primary, left, top, searchWidth, searchHeight, moduleSize, (q_2) this.secondary);
    int startX = finder.c;
    int maxJ = finder.e + startX;
    int rows = finder.f;
    int middleI = rows / 2 + finder.d;
    int[] stateCount = new int[3];
    // scan rows alternately below and above the middle row
    for (int iGen = 0; iGen < rows; iGen++) {
      // iGen 0, 1, 2, 3, 4 gives row offsets 0, -1, +1, -2, +2 from middleI, so rows nearest the
      // middle are tried first.
      int i = ((iGen & 1) == 0 ? (iGen + 1) / 2 : -((iGen + 1) / 2)) + middleI;
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      int j = startX;
      P1.b_2 image;
      // Leading pixels where b is false are skipped, so counting starts on the row's first true
      // pixel.
      while (true) {
        image = finder.a;
        if (j >= maxJ || image.b(j, i)) {
          break;
        }
        j++;
      }
      int currentState = 0;
      // State 1 counts true pixels and states 0 and 2 count false ones; the first true pixel moves
      // state 0 to 1.
      for (; j < maxJ; j++) {
        if (image.b(j, i)) {
          if (currentState == 1) {
            stateCount[1]++;
          } else if (currentState == 2) {
            // A true pixel in state 2 closes a false-true-false triple, which finder.a must accept
            // before finder.b tries it with the row and end column.
            if (finder.a(stateCount)) {
              a_2 confirmed = finder.b(i, j, stateCount);
              if (confirmed != null) {
                return confirmed;
              }
            }
            // The trailing false run becomes the leading one and this true pixel starts a new
            // middle run, so overlapping triples are still checked.
            stateCount[0] = stateCount[2];
            stateCount[1] = 1;
            stateCount[2] = 0;
            currentState = 1;
          } else {
            currentState++;
            stateCount[currentState]++;
          }
        } else {
          if (currentState == 1) {
            currentState++;
          }
          stateCount[currentState]++;
        }
      }
      // A triple still open at the row's end is checked with maxJ as its end column.
      if (finder.a(stateCount)) {
        a_2 confirmed = finder.b(i, maxJ, stateCount);
        if (confirmed != null) {
          return confirmed;
        }
      }
    }
    ArrayList candidates = finder.b;
    if (candidates.isEmpty()) {
      throw j_2.c;
    }
    return (a_2) candidates.get(0);
  }

  @Override
  public void u()
  {
    v_2 arrayPool = (v_2) this.primary;
    synchronized (arrayPool) {
      arrayPool.c = arrayPool.a.length;
    }
  }

  /**
   * Stores the raw padding in the card's d rectangle, then passes CardView.a each side plus the
   * matching side of rectangle c; left 4 with c.left 2 gives 6.
   */
  public void setPadding(int left, int top, int right, int bottom) {
    ((CardView) this.secondary).d.set(left, top, right, bottom);
    Rect contentPadding = ((CardView) this.secondary).c;
    CardView.a(((CardView) this.secondary), left + contentPadding.left, top + contentPadding.top, right + contentPadding.right, bottom + contentPadding.bottom);
  }

  /**
   * Walks backward from the tail head.d and returns the last value of the first entry that has
   * one. Each empty entry it passes is unlinked, removed from the map and has key.a() called on
   * its key, and null comes back once the walk reaches the head.
   */
  public Object evictOne() {
    r0.d_2 head = (r0.d_2) this.primary;
    r0.d_2 last = head.d;
    while (true) {
      if (last.equals(head)) {
        return null;
      }

      ArrayList values = last.b;
      int size = values != null ? values.size() : 0;
      Object removed = null;
      if (size > 0) {
        ArrayList entryValues = last.b;
        removed = entryValues.remove(size - 1);
      }

      if (removed != null) {
        return removed;
      }

      // the entry is empty: unlink it and release its key
      r0.d_2 previous = last.d;
      previous.c = last.c;
      last.c.d = previous;
      HashMap entries = (HashMap) this.secondary;
      r0.i_2 key = last.a;
      entries.remove(key);
      key.a();
      // The unlink left last.d untouched, so it still leads to the next older entry.
      last = last.d;
    }
  }

  @Override
  public String toString() {
    switch (this.kind) {
      case 1:
        return ((X0.l_2) this.secondary).toString();
      // Lists entries from head.c forward as {key:count}; the trailing ", " is cut only when an
      // entry was printed, giving e.g. GroupedLinkedMap( {k:2} ).
      case 9: {
        StringBuilder builder = new StringBuilder("GroupedLinkedMap( ");
        r0.d_2 head = (r0.d_2) this.primary;
        r0.d_2 current = head.c;
        boolean hasEntries = false;
        while (!current.equals(head)) {
          builder.append('{');
          builder.append(current.a);
          builder.append(':');
          ArrayList values = current.b;
          builder.append(values != null ? values.size() : 0);
          builder.append("}, ");
          current = current.c;
          hasEntries = true;
        }
        if (hasEntries) {
          builder.delete(builder.length() - 2, builder.length());
        }
        return builder.append(" )").toString();
      }
      default:
        return super.toString();
    }
  }

  /**
   * Both adapter lookups build a q1.A_2 key with false and read cache.a under the monitor on this;
   * this one takes an X0.g_2 and the next one a Class.
   */
  public p_2 getAdapter(X0.g_2 type) {
    synchronized (this) {
      q1.l_2 cache = (q1.l_2) this.primary;
      q1.A_2 cacheKey = new q1.A_2(type, false);
      return (p_2) ((r_2) cache.a).get(cacheKey);
    }
  }

  public p_2 getAdapterFor(Class type) {
    synchronized (this) {
      q1.l_2 cache = (q1.l_2) this.primary;
      q1.A_2 cacheKey = new q1.A_2(type, false);
      return (p_2) ((r_2) cache.a).get(cacheKey);
    }
  }

  public TypedHolder(P1.b_2 matrix)
  {
    super();
    this.kind = 0;
    this.primary = matrix;
  }

  public TypedHolder(CardView cardView)
  {
    super();
    this.kind = 6;
    this.secondary = cardView;
  }

  /**
   * Takes primary before secondary, unlike the three-argument constructor.
   */
  public TypedHolder(Object primary, Object secondary, int kind, boolean marker)
  {
    super();
    this.kind = kind;
    this.primary = primary;
    this.secondary = secondary;
  }

  public TypedHolder(int kind)
  {
    super();
    this.kind = kind;
    switch (kind) {
      case 4:
        return;
      case 9:
        this.primary = new r0.d_2(null);
        this.secondary = new HashMap<>();
        return;
      case 10:
        this.primary = new HashMap<>();
        this.secondary = new B0.b_2(1);
        return;
      case 11:
        this.primary = new K0.k_2(1000L);
        this.secondary = L0.c_2.a(10, new M_2(22));
        return;
      default: {
        int maxEntries = Math.min(64, 1000);
        this.primary = new q1.l_2(maxEntries, 4000);
        this.secondary = new AtomicReference<>();
        return;
      }
    }
  }

  /**
   * Returns the cached hex string for key; on a miss it hashes key in a pooled container and
   * hex-encodes the digest. The cache write below runs on hits as well.
   */
  public String computeHashKey(n0.f key) {
    String safeKey;
    synchronized (((K0.k_2) this.primary)) {
      safeKey = (String) ((K0.k_2) this.primary).a(key);
    }

    if (safeKey == null) {
      g_2 container = (g_2) ((C0.c_2) this.secondary).i();
      try {
        key.a(container.a);
        byte[] digest = container.a.digest();
        // hex-encode the digest into the shared buffer
        char[] hexChars = o_2.b;
        // The shared o_2.b buffer is filled and copied under its own monitor, so two callers of
        // this method cannot interleave writes. new String copies the whole buffer, so the
        // buffer's length sets the key's length.
        synchronized (hexChars) {
          for (int index = 0; index < digest.length; index++) {
            byte value = digest[index];
            int position = index * 2;
            char[] hexDigits = o_2.a;
            // Masking with 0xff keeps negative bytes in range after the shift; 0xAB (-85) gives
            // indexes 10 and 11.
            hexChars[position] = hexDigits[(value & 0xff) >>> 4];
            hexChars[position + 1] = hexDigits[value & 0xf];
          }
          safeKey = new String(hexChars);
        }
      } finally {
        ((C0.c_2) this.secondary).N(container);
      }
    }
    synchronized (((K0.k_2) this.primary)) {
      ((K0.k_2) this.primary).d(key, safeKey);
      return safeKey;
    }
  }

  /**
   * When secondary holds an IOException, any bitmap is returned through bitmapPool.g before the
   * failure is rethrown; with no failure nothing happens.
   */
  @Override
  public void i(Bitmap bitmap, r0.b_2 bitmapPool) {
    IOException failure = ((K0.f) this.secondary).b;
    if (failure != null) {
      if (bitmap != null) {
        bitmapPool.g(bitmap);
      }
      throw rethrowUnchecked(failure);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the checked
    // exception leaves without a throws clause; the return type only lets callers write throw.
    throw (T) th;
  }
}
