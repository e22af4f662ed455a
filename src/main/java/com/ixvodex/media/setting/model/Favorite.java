/*
 * Keeps an in-memory cache of favorite-track records, loaded once from a FavoriteDao, plus a
 * derived list of those with a positive rating, sorted best first. load() fills the cache on its
 * first call and attaches the dao to each record. updateTopRated() rebuilds topRated from that
 * cache, so it must be run again after ratings change for the ranking to show the change.
 */
package com.ixvodex.media.setting.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Favorite {
    public static ArrayList<Favorite> topRated = new ArrayList<>();
    /**
     * Null until load() first runs; after that, the same list instance is returned to every
     * caller.
     */
    private static ArrayList<Favorite> favorites;
    public FavoriteDao dao;
    public long id = 0;
    public int listenCount = 0;
    public float rate = 0;
    public Date lastListen = null;
    public String albumArt = null;

    /**
     * Only the first call reads the database; later calls ignore their dao argument and return the
     * cached list.
     */
    public static synchronized ArrayList<Favorite> load(FavoriteDao dao) {
        if (favorites == null) {
            favorites = new ArrayList<>();
            Favorite[] favoritess = dao.getAll();
            if (favoritess != null) {
                for (Favorite favorite : favoritess) {
                    favorite.dao = dao;
                    favorites.add(favorite);
                }
            }
            updateTopRated();
        }

        return favorites;
    }

    public static void updateTopRated() {
        topRated.clear();
        if (favorites != null) {
            for (Favorite f : favorites) {
                if (f.getRate() > 0) {
                    topRated.add(f);
                }
            }
        }

        // Highest rate first; equal rates ordered by descending id
        Collections.sort(topRated, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite a, Favorite b) {
                float aa = a.getRate();
                float bb = b.getRate();
                // Example: rates 5 (id 1), 4 (id 2) and 4 (id 7) sort as id 1, then id 7, then id
                // 2.
                if (aa > bb)
                    return -1;
                else if (a.getRate() < b.getRate())
                    return 1;
                else
                    return a.id > b.id ? -1 : 1;
            }
        });
    }

    public Favorite() {
    }

    public Favorite(long id, int listenCount, float rate, Date lastListen, String albumArt) {
        this.id = id;
        this.listenCount = listenCount;
        this.rate = rate;
        this.lastListen = lastListen;
        this.albumArt = albumArt;
    }

    public long getId() {
        return id;
    }

    public float getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "Favorite{" +
                "id=" + id +
                ", listenCount=" + listenCount +
                ", rate=" + rate +
                ", lastListen=" + lastListen +
                ", albumArt='" + albumArt + '\'' +
                ", favoriteDao=" + dao +
                '}';
    }
}
