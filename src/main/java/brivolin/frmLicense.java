/*
 * A small window that takes a license key, activates it through Api, and on success stores the key
 * in Settings, saves the file and exits the program. The constructor builds the controls first,
 * then keeps the Settings and Api that the OK handler uses. OK has both a mouse-press listener and
 * an action listener, and activation runs from the action listener.
 */
package brivolin;

import iphonelibrary.Api;
import iphonelibrary.Utilities;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class frmLicense extends javax.swing.JFrame
{
    private Settings m_Settings = null;
    private Api m_Api = null;
    public frmLicense(Settings settings, Api api)
    {
        initComponents();
        m_Settings = settings;
        m_Api = api;            
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        btnCancel = new javax.swing.JButton();
        btnOK = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        txtLicense = new javax.swing.JTextField();

        // Closing this window from its title bar ends the whole program, unlike Cancel, which only
        // hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                btnCancelMousePressed(evt);
            }
        });

        btnOK.setText("OK");
        btnOK.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                btnOKMousePressed(evt);
            }
        });
        // Activation runs from this action listener, which fires for both mouse clicks and
        // keyboard activation.
        btnOK.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnOKActionPerformed(evt);
            }
        });

        jLabel1.setText("Enter your license key to activate:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text field fills the width with a preferred size of 330 pixels; OK sits after a
        // fixed 193 pixel gap and is 66 pixels wide, and Cancel takes the rest of the row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(txtLicense, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(193, 193, 193)
                        .addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Rows from top to bottom: label, text field, then both buttons on one baseline, with any
        // extra height left below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(txtLicense, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOK))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // <editor-fold defaultstate="collapsed" desc="Ok Button Pressed">
    private void btnOKMousePressed(MouseEvent evt)
    {
        
    }//</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Cancel Button Pressed">
    private void btnCancelMousePressed(MouseEvent evt)
    {
        // Hides rather than disposes, so the window and its typed text remain if it is shown
        // again.
        this.setVisible(false);
    }//</editor-fold>

    private void btnOKActionPerformed(ActionEvent evt)
    {
        // An empty field does nothing and shows no message.
        if (!txtLicense.getText().equals(""))
        {
            // Activation sends the key with the program name and version from frmMain and this
            // computer's name; only a true result stores the key.
            if (m_Api.ActivateLicense(txtLicense.getText(), frmMain.PROGRAM, frmMain.VERSION, Utilities.getComputerName()))
            {
                m_Settings.setLicense(txtLicense.getText());
                try
                {
                    // Errors from Write are caught, and the message and exit below run regardless.
                    m_Settings.Write();
                }
                catch(Exception ex)
                {   
                }
                Utilities.MsgBox("License activated.  Program will now terminate, please restart manually.");
                // Ends the JVM with status 0, so nothing else runs in this process after
                // activation.
                System.exit(0);
            }
            else
            {
                // On a false result the key is neither stored nor saved, and the window stays open
                // for another attempt.
                Utilities.MsgBox("That license key could not be activated.  Please contact support.");
            } 
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField txtLicense;
    // End of variables declaration//GEN-END:variables

}
