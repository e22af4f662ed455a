/*
 * Loads every stored favorite, and inserts or replaces one, returning its row id.
 */
package com.ixvodex.media.setting.model;

public interface FavoriteDao {
    Favorite[] getAll();

    long insert(Favorite obj);
}
