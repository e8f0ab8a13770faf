/*
 * Builds the main window, keeps its settings in BrivoLin.xml and its debug log in BrivoLin.log
 * under the user's home, and leaves trial mode only if a stored key activates when the window is
 * built. Backup copies the account, password and timezone label from the form and hands them, with
 * the trial flag, the debug log and this window, to a CallBacker run on a new thread; m_Settings
 * is written to disk only after that run returns. Reset clears the stored positions in m_Settings
 * and writes them at once. License opens frmLicense on the same Settings and Api objects. Log
 * lines reach the text area through AddLog, from the event thread and the backup thread alike.
 */
package brivolin;

import iphonelibrary.Api;
import iphonelibrary.Debugger;
import iphonelibrary.Utilities;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Main window: the calendar account, the timezone of the events, and a log of the backup runs.
 */
public class frmMain extends javax.swing.JFrame
{
    /**
     * Both are shown in the title bar and sent with the licence activation request, so changing
     * either also changes what the server is asked to activate.
     */
    public static final String PROGRAM = "BrivoLin";
    public static final String VERSION = "1.0";

    /**
     * Shared by this window, frmLicense and the backup thread, which writes it to disk after each
     * run; frmMainTest also seeds and reads it directly.
     */
    public Settings m_Settings = null;
    private Debugger m_Debugger = null;
    private Api m_Api = null;
    /**
     * Starts true, so a blank key and a refused key both leave trial mode on. It is assigned only
     * in the constructor, so a key accepted later through the License window does not change this
     * window, and every CallBacker it builds gets the value fixed here.
     */
    private boolean m_TrialMode = true;

    public frmMain()
    {
        initComponents();
        // user.home is read only here, so changing that property affects only windows built
        // afterwards; frmMainTest sets it first so each test gets its own settings and log files.
        String home = System.getProperty("user.home") + File.separator;
        m_Settings = new Settings(home + "BrivoLin.xml");
        m_Debugger = new Debugger(home + "BrivoLin.log");
        m_Api = new Api();
        // Trial mode ends only when the licence server accepts the stored key for this computer.
        if (!m_Settings.getLicense().equals(""))
        {
            // getComputerName gives "" when the hostname command fails or prints nothing, and that
            // empty name is still sent.
            m_TrialMode = !m_Api.ActivateLicense(m_Settings.getLicense(), PROGRAM, VERSION, Utilities.getComputerName());
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        jLabel1 = new javax.swing.JLabel();
        txtUsername = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        txtPassword = new javax.swing.JPasswordField();
        jLabel3 = new javax.swing.JLabel();
        cmbTimezone = new javax.swing.JComboBox<String>();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtLog = new javax.swing.JTextArea();
        btnBackup = new javax.swing.JButton();
        btnReset = new javax.swing.JButton();
        btnLicense = new javax.swing.JButton();

        // EXIT_ON_CLOSE ends the whole JVM when this window closes, taking with it a backup thread
        // still running and the settings write it had not yet reached.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(PROGRAM + " " + VERSION);

        jLabel1.setText("Username:");

        jLabel2.setText("Password:");

        jLabel3.setText("Timezone:");

        // The labels are the keys of CallBacker's timezone map.
        cmbTimezone.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "(UTC +12) New Zealand", "(UTC +11) Solomon Islands", "(UTC +10) Papua New Guinea", "(UTC +9) Japan", "(UTC +8) China", "(UTC +7) Thailand", "(UTC +6) Russia", "(UTC +5) Pakistan", "(UTC +4) United Arab Emirates", "(UTC +3) Uganda", "(UTC +2) Egypt", "(UTC +1) Angola", "(UTC 0) Ghana", "(UTC -1) Portugal", "(UTC -2) Greenland", "(UTC -3) Brazil", "(UTC -4) Atlantic: Puerto Rico", "(UTC -5) Eastern: New York", "(UTC -6) Central: Illinois", "(UTC -7) Mountain: Arizona", "(UTC -8) Pacific: Los Angeles", "(UTC -9) Alaska", "(UTC -10) Hawaii", "(UTC -11) American Samoa", "(UTC -12) Baker Island" }));

        // The user can't type here; in this class text is added only through AddLog, and word
        // wrapping keeps long error messages inside the area's width.
        txtLog.setEditable(false);
        txtLog.setColumns(20);
        txtLog.setRows(10);
        txtLog.setLineWrap(true);
        txtLog.setWrapStyleWord(true);
        jScrollPane1.setViewportView(txtLog);

        btnBackup.setText("Backup");
        btnBackup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnBackupActionPerformed(evt);
            }
        });

        btnReset.setText("Reset");
        btnReset.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnResetActionPerformed(evt);
            }
        });

        btnLicense.setText("License");
        btnLicense.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnLicenseActionPerformed(evt);
            }
        });

        // Labels share one column and fields the next; the log area and the timezone box get
        // unbounded maximum widths, and the three buttons form a right-aligned row under the log.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtUsername)
                            .addComponent(txtPassword)
                            .addComponent(cmbTimezone, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnBackup)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnReset)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnLicense)))
                .addContainerGap())
        );
        // Only the log area has an unbounded maximum height, so any extra height from resizing
        // goes to it; baseline alignment lines each label up with its field's text.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(cmbTimezone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnBackup)
                    .addComponent(btnReset)
                    .addComponent(btnLicense))
                .addContainerGap())
        );
        // pack sizes the window to the preferred sizes, which gives the log area its 420 by 200
        // pixel default.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the backup on its own thread, then saves how far each call database got, since
     * CallBacker only moves the last calls in memory.
     */
    private void btnBackupActionPerformed(ActionEvent evt)
    {
        // The form's values are read here on the event thread when Backup is pressed, so editing
        // the fields while a backup runs does not change that run.
        final CallBacker backer = new CallBacker(this, m_TrialMode, m_Debugger, txtUsername.getText(), new String(txtPassword.getPassword()), (String)cmbTimezone.getSelectedItem());
        new Thread(new Runnable()
        {
            public void run()
            {
                // run is called directly rather than started, so it finishes on this thread before
                // the write below, and the write sees the positions the run moved in memory.
                backer.run();
                try
                {
                    m_Settings.Write();
                }
                catch (Exception ex)
                {
                    // The detail goes to the debug file and a short message to the window; the
                    // moved positions stay in memory, so a later successful Backup still saves
                    // them.
                    m_Debugger.Add("Failed to save settings: " + ex.getMessage());
                    AddLog("Could not save the settings: " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Every known call database is read from its first call on the next backup.
     */
    private void btnResetActionPerformed(ActionEvent evt)
    {
        // The reset is made in memory before writing, so if Write fails the next backup from this
        // window still starts from the first call, while a restart reloads the positions left on
        // disk.
        m_Settings.resetLastCalls();
        try
        {
            m_Settings.Write();
            AddLog("The next backup starts again from the first call.");
        }
        catch (Exception ex)
        {
            AddLog("Could not save the settings: " + ex.getMessage());
        }
    }

    /**
     * A new frmLicense is built on each press; it receives the shared Settings and Api, not this
     * window.
     */
    private void btnLicenseActionPerformed(ActionEvent evt)
    {
        new frmLicense(m_Settings, m_Api).setVisible(true);
    }

    /**
     * Called from the backup thread as well.
     */
    public void AddLog(String line)
    {
        // The newline keeps messages on separate lines, which frmMainTest matches as runs of lines
        // such as "Adding call 1\nAdding call 2".
        txtLog.append(line + "\n");
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnBackup;
    private javax.swing.JButton btnLicense;
    private javax.swing.JButton btnReset;
    private javax.swing.JComboBox<String> cmbTimezone;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextArea txtLog;
    private javax.swing.JTextField txtUsername;
    // End of variables declaration//GEN-END:variables

}
