/*
 * Stand-in for io.realm.internal.RealmObjectProxy (Realm Java 4.x, not served): the interface of
 * the generated proxy subclasses. The Realm stand-in stores the model objects
 * themselves and makes no proxies, so the models' `instanceof RealmObjectProxy` checks are false.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
