/*
 * Fixed set of three strictness levels as enum constants, ordered as declared.
 */
package app.filter.mode;

public enum StrictnessMode {
    DEFAULT, STRICT, DISABLED;
}
