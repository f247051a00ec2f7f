package com.evdenix.lagublackpinkoffline;

/** Told when a list or grid entry is tapped. */
public interface ItemClickListener {

    /** @param position the entry's adapter position, -1 if it is no longer bound */
    void onItemClick(int position);
}
