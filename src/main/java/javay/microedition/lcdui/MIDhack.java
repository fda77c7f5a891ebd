package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the program.
 */
public abstract class MIDhack extends MIDlet
{
}
