/*
 * Stand-in for io.realm.annotations.Required (Realm Java 4.x, not served): marks a model field
 * that may not be null. The Realm stand-in does not check it (the models' setters are
 * plain Java).
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Required {
}
