package javay.microedition.lcdui;

/**
 * The base of the program's full-screen canvases (the splash r and the picker y).
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{
}
