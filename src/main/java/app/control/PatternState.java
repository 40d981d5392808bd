/*
 * Plain holder that ControllerState reads when it builds and plays events: tempo in beats per
 * minute and the gate as a percentage with its source part and inversion. It also holds
 * noteLength, which divides 1920 into gate pulses, sequence as the left hand's channel, and
 * position as the start position.
 */
package app.control;

/**
 * The settings shared by both hands. -1 marks a value not yet loaded from the resources.
 */
public final class PatternState
{
    public boolean latch;
    public int handMode;
    public int gate;
    public boolean gateEnabled;
    public boolean gateInverted;
    public int gateSource;
    public int tempoIndex = -1;
    public int tempo;
    public int velocity = -1;
    public int noteLength;
    public int sequence = -1;
    public int position = -1;
    public int chordRoute;
    public int monoRoute;
    public int deviceIndex;
    public int deviceBank;
}
