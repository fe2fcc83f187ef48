/*
 * Supplies hashCode and toString results for record-shaped classes from their component values.
 * Each hash overload folds its arguments left to right as result = result * 31 + componentHash.
 * The fold starts from the first component's hash, with no extra seed, and int arithmetic wraps
 * silently on overflow. Non-int components go through Boolean.hashCode, Float.hashCode or
 * Objects.hashCode, so a null Object contributes 0. describe builds the text form from a parallel
 * array of values and a ";"-joined list of component names.
 */
package io.github.garsavan.mixflip2cover;

public final class ClipRecordHash {

  public static int hash(
    int first,
    int second
  ) {
    // For hash(1, 2) this gives 1 * 31 + 2 = 33.
    return (first)
    * 31
    + (second)
    ;
  }

  public static int hash(
    int first,
    int second,
    int third,
    int fourth
  ) {
    // Worked through for (1, 2, 3, 4): 1*31+2 = 33, then 33*31+3 = 1026, then 1026*31+4 = 31810.
    return (
    (
    (first)
    * 31
    + (second)
    ) * 31
    + (third)
    ) * 31
    + (fourth)
    ;
  }

  public static int hash(
    int first,
    int second,
    Object third
  ) {
    return (
    (first)
    * 31
    + (second)
    ) * 31
    + (java.util.Objects.hashCode(third))
    ;
  }

  public static int hash(
    boolean first,
    Object second
  ) {
    // Boolean.hashCode yields 1231 for true and 1237 for false, so the boolean enters the fold as
    // one of those two values.
    return (
    java.lang.Boolean.hashCode(first)
    ) * 31
    + (java.util.Objects.hashCode(second))
    ;
  }

  public static int hash(
    boolean first,
    boolean second,
    int third,
    float fourth,
    float fifth,
    Object sixth,
    Object seventh
  ) {
    return (
    (
    (
    (
    (
    (
    java.lang.Boolean.hashCode(first)
    ) * 31
    + (java.lang.Boolean.hashCode(second))
    ) * 31
    + (third)
    ) * 31
    + java.lang.Float.hashCode(fourth)
    ) * 31
    + java.lang.Float.hashCode(fifth)
    ) * 31
    + (java.util.Objects.hashCode(sixth))
    ) * 31
    + (java.util.Objects.hashCode(seventh))
    ;
  }

  public static int hash(
    boolean first,
    boolean second,
    int third,
    int fourth,
    Object fifth,
    Object sixth,
    Object seventh,
    Object eighth,
    Object ninth
  ) {
    return (
    (
    (
    (
    (
    (
    (
    (
    java.lang.Boolean.hashCode(first)
    ) * 31
    + (java.lang.Boolean.hashCode(second))
    ) * 31
    + (third)
    ) * 31
    + (fourth)
    ) * 31
    + (java.util.Objects.hashCode(fifth))
    ) * 31
    + (java.util.Objects.hashCode(sixth))
    ) * 31
    + (java.util.Objects.hashCode(seventh))
    ) * 31
    + (java.util.Objects.hashCode(eighth))
    ) * 31
    + (java.util.Objects.hashCode(ninth))
    ;
  }

  public static String describe(
    Object[] values,
    Class<?> clazz,
    String names
  ) {
    // Names are separated by ";" and are matched to values by position. values needs at least as
    // many entries as there are names. For example, "x;y" with {1, 2} gives "Foo[x=1, y=2]", and
    // no names gives "Foo[]".
    var nameArray = names.length() == 0 ? new String[0] : names.split(";");
    var sb = new StringBuilder();
    sb.append(clazz.getSimpleName()).append("[");
    var idx = 0;
    for (var name: nameArray) {
      sb.append(name).append("=").append(values[idx]);
      // The separator is written only between pairs, so the last pair is followed directly by "]".
      if (idx != nameArray.length - 1) {
        sb.append(", ");
      }
      idx += 1;
    }
    sb.append("]");
    return sb.toString();
  }

}
