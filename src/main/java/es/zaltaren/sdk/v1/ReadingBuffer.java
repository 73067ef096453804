/*
 * Declares no fields or methods; LocationSimulator builds one per instance.
 */
package es.zaltaren.sdk.v1;

final class ReadingBuffer {
}
