/*
 * Empty deprecated class with no fields, methods or behavior.
 */
package ch.admin.smclient.process;

@Deprecated
public class OperatonBpmProcessApplication {
}
