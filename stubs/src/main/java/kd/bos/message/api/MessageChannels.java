// Stand-in of the host platform: the channels a message can be sent through.
package kd.bos.message.api;

public enum MessageChannels {
    /** The message center. */
    MC
}
