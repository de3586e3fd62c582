/*
 * Declares no methods, so implementing it adds only a type marker.
 */
package app.device.info;

public interface InterceptorMarker {
}
