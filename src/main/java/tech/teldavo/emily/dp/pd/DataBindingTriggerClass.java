/*
 * Empty class with no members; nothing here runs.
 */
package tech.teldavo.emily.dp.pd;

public class DataBindingTriggerClass {
}
