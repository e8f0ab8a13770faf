/*
 * Program entry point: constructing BrivoLin creates and shows the main frmMain window.
 */
package brivolin;

public class BrivoLin
{
    public static void main(String[] args)
    {
        new BrivoLin();
    }

    public BrivoLin()
    {
        frmMain main = new frmMain();
        main.setVisible(true);
    }
}
