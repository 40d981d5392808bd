package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper, not part of the app: the readable log shared by the MIDI device stand-ins. Each
 * MIDI message a stand-in receives becomes one line: "on ch=C key=K vel=V", "off ch=C key=K",
 * "program ch=C n=P", "control ch=C cc=N val=V", or "midi" and its bytes in hex.
 */
final class MidiLog
{
    private final List<String> lines = new ArrayList<>();

    /**
     * The number of data bytes that follow a status byte.
     */
    static int dataLength(int status)
    {
        if (status < 0xF0)
            return (status & 0xE0) == 0xC0 ? 1 : 2;
        // System exclusive and real-time statuses count no data bytes here, so only their status
        // byte is logged.
        return status == 0xF2 ? 2 : status == 0xF1 || status == 0xF3 ? 1 : 0;
    }

    synchronized void add(int status, int data1, int data2)
    {
        int channel = status & 15;
        int type = status & 0xF0;
        String line;
        if (type == 0x90 && data2 > 0)
            line = "on ch=" + channel + " key=" + data1 + " vel=" + data2;
        else if (type == 0x80 || type == 0x90)
            line = "off ch=" + channel + " key=" + data1;
        else if (type == 0xC0)
            line = "program ch=" + channel + " n=" + data1;
        else if (type == 0xB0)
            line = "control ch=" + channel + " cc=" + data1 + " val=" + data2;
        else
            line = String.format("midi %02X %02X %02X", status, data1, data2)
                    .substring(0, 7 + 3 * dataLength(status));
        lines.add(line);
    }

    synchronized List<String> lines()
    {
        return new ArrayList<>(lines);
    }

    synchronized void clear()
    {
        lines.clear();
    }
}
