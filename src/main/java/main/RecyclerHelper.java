package main;

/** Built once in MainActivity.onCreate and not kept; it has no members. */
public final class RecyclerHelper {
}
