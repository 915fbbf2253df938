/*
 * Empty base type that lets different action payloads share one list.
 */
package sw.programme.endecloud.model;

public abstract class ADCAction {
}
