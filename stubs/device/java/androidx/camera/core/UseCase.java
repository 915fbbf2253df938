/*
 * Stand-in for CameraX (androidx.camera), which no registry this project reaches serves: the
 * members QRCodeReaderActivity calls. Base of what can be bound to a camera.
 */
package androidx.camera.core;

public abstract class UseCase {
}
