/*
 * Stand-in for io.realm.RealmList (Realm Java 4.x, not served): the list type of a model's to-many
 * field, here an ArrayList held by the model object itself.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
