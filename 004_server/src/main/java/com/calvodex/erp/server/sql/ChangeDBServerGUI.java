/*
 * Runs a Swing form that moves the application's database from its inbuilt server to MSSQL, MySQL
 * or PostgreSQL, depending on which choices the inbuilt type allows. The constructor loads the
 * inbuilt database details, and initComponents builds the widgets and wires listeners that call
 * callMSSQLUI, callMYSQLUI or callPGSQLUI to re-lay out the form for the chosen type. For MSSQL,
 * the form can find server instances over UDP, or the user can type an instance name by hand. The
 * Test button runs doCheckDBOperation, which checks the fields and tries a connection; Save runs
 * doSaveDBOperation, which creates the database, can migrate data, rewrites the DB config through
 * ChangeDBServer and, for MSSQL and PostgreSQL, ends the process. Two static flags, migrateData
 * and autoConfig, carry the user's radio choices between listeners and the save logic.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Class used to change the database server to MySQL, PostgreSQL or MSSQL
 * Server.
 */

public class ChangeDBServerGUI extends JFrame {

	/**
	 * Logger for the "DBMigration" log; the constructor calls LoggerUtil.initLog with that name
	 * before any logging happens.
	 */
	private static Logger logger = Logger.getLogger("DBMigration");
	/**
	 * Used as the title of most dialogs. doSaveDBOperation overwrites it with the message returned
	 * by createDB, so any later dialog uses that message as its title.
	 */
	private String alertTitle = "Exchange Reporter Plus - Change DataBase";
	/**
	 * Details of the inbuilt database from ChangeDBServer.getInbuildDBDetails. The code reads
	 * DB_SERVER_TYPE, DB_SERVER_NAME, HOST_NAME, PORT (held as a Long), DB_NAME and USERNAME from
	 * it.
	 */
	private HashMap dbDetMap = null;
	/**
	 * Static so that main can set it from the first argument before the form exists; the Yes/No
	 * radio listeners then update it, and doSaveDBOperation reads it to decide whether tables are
	 * migrated.
	 */
	private static boolean migrateData = false;
	/**
	 * When true, the MSSQL instance comes from the discovered-instances combo and the port is
	 * hidden. When false, the user types the instance name and port. The Auto Discover and Manual
	 * radio listeners switch it, and choosing MSSQL in the server type combo resets it to true.
	 */
	private static boolean autoConfig = true;
	/**
	 * Holds display names such as "MSSQL Server"; the code maps these to the short keys "mssql",
	 * "mysql" and "postgres" when calling ChangeDBServer.
	 */
	private JComboBox serverType;
	/**
	 * Each entry is a string "host;instance;port" built by getNamedInstance; getInstanceName takes
	 * the middle part from it.
	 */
	private JComboBox sqlinstance;
	private JLabel sqlinstancelabel;
	private JLabel serverTypeLabel;
	private JLabel addressLabel;
	private JLabel authtypelabel;
	private JLabel dblabel;
	private JLabel domainlabel;
	private JLabel portlabel;
	private JLabel userLabel;
	private JLabel pwdlabel;
	private JLabel migrateDataLabel;
	private JPasswordField password;
	private JTextField serverAddress;
	private JTextField database;
	private JRadioButton winauthtype;
	private JRadioButton sqlauthtype;
	private JTextField domainName;
	private JTextField userName;
	private JTextField port;
	private JButton cancelButton;
	private JButton testButton;
	private JButton saveButton;
	private javax.swing.JPanel jPanel1 = new JPanel();
	private JRadioButton migrateDataYesButton;
	private JRadioButton migrateDataNoButton;
	private ButtonGroup migrateDataBtGroup; // BUTTON GROUP FOR RADIO BUTTON
	private JRadioButton autoConfigButton;
	private JRadioButton manualConfigButton;
	private ButtonGroup configBtGroup; // BUTTON GROUP FOR RADIO BUTTON
	private JTextField instanceName;
	private JLabel instanceNameText;
	private JCheckBox sslCheckBox;
	private JLabel sslConnectionLabel;
	
	/**
	 * Creates new form ChangeDBServerGUI
	 * 
	 * @throws Exception
	 */
	public ChangeDBServerGUI() throws Exception {
		// Log initialisation comes first so that everything the form later logs through the
		// DBMigration logger goes to this log.
		String logFileName = "DBMigration";
		LoggerUtil.initLog(logFileName);
		
		// Must be loaded before initComponents, because the server type list and the layout
		// methods read from this map.
		this.dbDetMap = ChangeDBServer.getInbuildDBDetails();
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		serverTypeLabel = new JLabel();
		serverType = new JComboBox<>();
		sqlinstance = new JComboBox<>();
		sqlinstancelabel = new JLabel();
		addressLabel = new JLabel();
		serverAddress = new JTextField();
		port = new JTextField();
		authtypelabel = new JLabel();
		dblabel = new JLabel();
		domainlabel = new JLabel();
		portlabel = new JLabel();
		winauthtype = new JRadioButton();
		sqlauthtype = new JRadioButton();
		database = new JTextField();
		domainName = new JTextField();
		userLabel = new JLabel();
		userName = new JTextField();
		pwdlabel = new JLabel();
		password = new JPasswordField();
		cancelButton = new JButton();
		testButton = new JButton();
		saveButton = new JButton();
		migrateDataYesButton = new JRadioButton();
		migrateDataNoButton = new JRadioButton();
		migrateDataLabel = new JLabel();
		migrateDataBtGroup = new ButtonGroup();
		instanceName = new JTextField();
		instanceNameText = new JLabel();
		autoConfigButton = new JRadioButton();
		manualConfigButton = new JRadioButton();
		configBtGroup = new ButtonGroup();
		sslCheckBox = new JCheckBox();
        sslConnectionLabel = new JLabel();
		
		// Closing the window ends the whole JVM, the same as the Cancel button.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		jPanel1.setBorder(BorderFactory.createTitledBorder("Database Setup Wizard"));

		serverTypeLabel.setText("Server Type");
		add(serverTypeLabel);
		serverTypeLabel.setBounds(40, 70, 100, 20);

		// The list always starts with the inbuilt server type and then MSSQL. PostgreSQL is added
		// only when the inbuilt type is MySQL. For example, an inbuilt "MySQL Server" gives
		// ["MySQL Server", "MSSQL Server", "PostgreSQL Server"], while any other inbuilt type
		// gives two entries.
		ArrayList serverTypeList = new ArrayList();
		serverTypeList.add(this.dbDetMap.get("DB_SERVER_TYPE"));
		serverTypeList.add("MSSQL Server");
		if (this.dbDetMap.get("DB_SERVER_TYPE").toString().equalsIgnoreCase("MySQL Server")){
			serverTypeList.add("PostgreSQL Server");
		}
		int size = serverTypeList.size();
		String[] serverTypeArr = new String[size];
		for (int i = 0; i < size; i++) {
			serverTypeArr[i] = (String) serverTypeList.get(i);
		}

		// The raw list is copied into a String array because DefaultComboBoxModel is built from an
		// array here.
		serverType.setModel(new javax.swing.DefaultComboBoxModel<>(serverTypeArr));
		add(serverType);
		serverType.setBounds(180, 70, 180, 24);
		// Every change of server type runs this listener. It clears host, port, database, user and
		// password, and then re-lays out the form for the new type.
		serverType.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				String stype = serverType.getSelectedItem().toString();
				List<String> commandToExecute = new ArrayList<String>();
				try {
					serverAddress.setText("");
					port.setText("");
					database.setText("");
					userName.setText("");
					password.setText("");
					if ("MSSQL Server".equalsIgnoreCase(stype)) {
						// MSSQL needs the bulk-copy check to return exactly "BCP OK". Any other
						// message is logged and shown as a warning, and then the process exits, so
						// the form never reaches the MSSQL layout without it.
						String alertMsg = ChangeDBServer.checkBCPFiles();
						autoConfig=true;
						if (!"BCP OK".equals(alertMsg)) {
							logger.log(Level.INFO, alertMsg);
							JOptionPane.showMessageDialog(null, alertMsg, alertTitle, JOptionPane.WARNING_MESSAGE);
							// When the message mentions the native client, the help page is opened
							// with the Windows rundll32 URL handler before exiting. The process
							// started here is not waited on.
							if (alertMsg.indexOf("SQL Native Client") != -1) {
								commandToExecute.add("rundll32");
								commandToExecute.add("url.dll,FileProtocolHandler");
								commandToExecute.add("https://docs.vendor.example/help/configuring-mssql-server.html");
								ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
								processBuilder.start();
								System.exit(0);
							}
							System.exit(0);
						} else {
							callMSSQLUI();
						}
					} else if (stype.equalsIgnoreCase("Mysql Server")) {
						callMYSQLUI();
					} else if (stype.equalsIgnoreCase("PostgreSQL Server")) {
						callPGSQLUI();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Starts as "mssql" so that, if getActiveDB throws, stype keeps that value. That value
		// matches none of the display-name checks below, so the layout without the MSSQL offsets
		// is used.
		HashMap hash = null;
		String stype = "mssql";
		try {
			// Maps the active database key to its display name and shows the instance and SSL
			// widgets only for MSSQL. A key other than the three handled here is passed to
			// setSelectedItem unchanged.
			stype = ChangeDBServer.getActiveDB();
			if ("mysql".equals(stype)) {
				stype = "MySQL Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				sslCheckBox.setVisible(false);
				sslConnectionLabel.setVisible(false);
			} else if ("mssql".equals(stype)) {
				stype = "MSSQL Server";
				sqlinstance.setVisible(true);
				sqlinstancelabel.setVisible(true);
				sslCheckBox.setVisible(true);
				sslConnectionLabel.setVisible(true);
			}else if(stype.equals("postgres")){
				stype="PostgreSQL Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				sslCheckBox.setVisible(false);
				sslConnectionLabel.setVisible(false);
			}
			// The action listener is already registered, so this selection runs it. That clears
			// the text fields and calls the layout method for the active type before the rest of
			// the widgets are placed.
			serverType.setSelectedItem(stype);
		} catch (Exception e) {
			e.printStackTrace();
		}

		autoConfigButton.setText("Auto Discover");
		add(autoConfigButton);
		autoConfigButton.setBounds(170, 100, 115, 15);

		manualConfigButton.setText("Manual");
		add(manualConfigButton);
		manualConfigButton.setBounds(285, 100, 100, 15);

		addressLabel.setText("Host Name");
		add(addressLabel);
		addressLabel.setBounds(40, 120, 110, 15);

		// Fills in "localhost" only when the layout call above has left the host empty.
		if (serverAddress.getText().equals("")) {
			serverAddress.setText("localhost");
		}
		add(serverAddress);
		serverAddress.setBounds(180, 120, 180, 19);
		// When the host field loses focus with MSSQL and auto discovery on, the instance list is
		// fetched again for the new host. The first entry, if any, then rewrites the host and
		// port. For example, "srv1;INST1;1433" sets the host to "srv1" and the port to "1433". An
		// entry with only two parts leaves the port unchanged.
		serverAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				String stype = serverType.getSelectedItem().toString();
				if ("MSSQL Server".equals(stype) && autoConfig) {
					sqlinstance.setModel(
							new javax.swing.DefaultComboBoxModel<>(getNamedInstance(serverAddress.getText())));
					if (sqlinstance.getSelectedItem() != null) {
						String instance_details = sqlinstance.getSelectedItem().toString();
						String[] values = instance_details.split(";");
						serverAddress.setText(values[0]);
						if (values.length > 2) {
							port.setText(values[2]);
						}
					}
				}
			}
		});

		add(portlabel);
		portlabel.setText("Port");
		portlabel.setBounds(40, 150, 110, 15);

		add(port);
		port.setBounds(180, 150, 180, 19);

		add(instanceName);
		add(instanceNameText);
		instanceNameText.setText("Instance Name");
		instanceNameText.setBounds(40, 190, 110, 15);
		instanceName.setBounds(180, 190, 180, 19);

		add(sqlinstancelabel);
		sqlinstancelabel.setText("Select MSSQL Server Instances");
		sqlinstancelabel.setBounds(40, 180, 420, 24);

		add(sqlinstance);
		sqlinstance.setBounds(40, 210, 320, 24);

		// Runs discovery once at startup against the pre-filled host, so an MSSQL form opens with
		// instances already listed. This can block for up to the 6-second receive timeout in
		// getNamedInstance.
		if ("MSSQL Server".equals(stype) && serverAddress.getText() != null && autoConfig) {
			sqlinstance.setModel(new javax.swing.DefaultComboBoxModel<>(getNamedInstance(serverAddress.getText())));
		}
		// The listener is added only if autoConfig is true while the form is built. It applies the
		// same "host;instance;port" split as the focus listener each time an instance is picked.
		if (autoConfig) {
			sqlinstance.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					String instance_details = sqlinstance.getSelectedItem().toString();
					String[] values = instance_details.split(";");
					serverAddress.setText(values[0]);
					if (values.length > 2) {
						port.setText(values[2]);
					}
				}
			});

        }
        add(sslCheckBox);
        sslCheckBox.setBounds(36, 245, 17, 15);
        sslConnectionLabel.setText("SSL Connection");
        add(sslConnectionLabel);
        sslConnectionLabel.setBounds(60, 240, 420, 24);
        
		// Vertical offset for the rows below the instance combo and the SSL row. For MSSQL, 90
		// moves Database Name from y=180 to 270 and Migrate Data from 210 to 300, which makes room
		// for the combo at y=210 and SSL at y=245.
		int inc = 0;
		if ("MSSQL Server".equals(stype)) {
			inc = 90;
		}
		dblabel.setText("Database Name");
		add(dblabel);
		dblabel.setBounds(40, 180 + inc, 110, 15);

		database.setEditable(true);
		database.setText("");
		add(database);
		database.setBounds(180, 180 + inc, 180, 19);

		migrateDataLabel.setText("Migrate Data");
		add(migrateDataLabel);
		migrateDataLabel.setBounds(40, 210 + inc, 133, 15);

		migrateDataYesButton.setText("Yes");
		add(migrateDataYesButton);
		migrateDataYesButton.setBounds(173, 210 + inc, 60, 15);

		migrateDataNoButton.setText("No");
		add(migrateDataNoButton);
		migrateDataNoButton.setBounds(233, 210 + inc, 60, 15);

		authtypelabel.setText("Connect Using");
		add(authtypelabel);
		authtypelabel.setBounds(40, 240 + inc, 110, 15);

		winauthtype.setText("Windows Authentication");
		add(winauthtype);
		winauthtype.setBounds(30, 270 + inc, 170, 25);

		sqlauthtype.setText("SQL Server Authentication");
		add(sqlauthtype);
		sqlauthtype.setBounds(200, 270 + inc, 190, 25);

		domainlabel.setText("Domain Name");
		domainlabel.setBounds(40, 310 + inc, 110, 15);
		add(domainlabel);

		domainName.setText("");
		domainName.setBounds(180, 310 + inc, 180, 19);
		add(domainName);

		// From here on, inc becomes 150 for MSSQL, so User, Password and the buttons sit lower.
		// For example, User Name moves from y=240 to 390 and the buttons from 310 to 460. The port
		// row is hidden because MSSQL connects through the chosen instance.
		if ("MSSQL Server".equals(stype)) {
			inc = 150;
			port.setVisible(false);
			portlabel.setVisible(false);
		}
		// The initial radio state mirrors the static flag, which main may have set from the
		// command line.
		if(migrateData) {
			migrateDataYesButton.setSelected(true);
			migrateDataNoButton.setSelected(false);
		} else {
			
			migrateDataYesButton.setSelected(false);
			migrateDataNoButton.setSelected(true);
		}

		migrateDataYesButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				migrateData = true;
			}
		});

		migrateDataNoButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				migrateData = false;
			}
		});
		
		migrateDataBtGroup.add(migrateDataYesButton);
		migrateDataBtGroup.add(migrateDataNoButton);
	
		// Mirrors the static autoConfig flag in the radio pair; the listeners below keep the flag
		// and the visible fields in step.
		if (autoConfig) {
			autoConfigButton.setSelected(true);
			manualConfigButton.setSelected(false);
		} else {
			autoConfigButton.setSelected(false);
			manualConfigButton.setSelected(true);
		}
		// Auto mode shows the instance combo and hides the manual instance name and port. Manual
		// mode does the opposite. getInstanceDetails relies on this flag to know which widget
		// holds the instance.
		autoConfigButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				autoConfig = true;
				sqlinstancelabel.setVisible(true);
				sqlinstance.setVisible(true);
				port.setVisible(false);
				portlabel.setVisible(false);
				instanceName.setVisible(false);
				instanceNameText.setVisible(false);
			}
		});

		manualConfigButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				autoConfig = false;
				sqlinstancelabel.setVisible(false);
				sqlinstance.setVisible(false);
				port.setVisible(true);
				portlabel.setVisible(true);
				instanceName.setVisible(true);
				instanceNameText.setVisible(true);
			}
		});
		
		configBtGroup.add(autoConfigButton);
		configBtGroup.add(manualConfigButton);
		
		// The two authentication radios are not in a ButtonGroup, so each listener clears the
		// other one by hand. Windows authentication also hides and empties the credentials, since
		// the connection then uses no user name or password.
		winauthtype.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				sqlauthtype.setSelected(false);
				domainlabel.setVisible(false);
				domainName.setVisible(false);
				userLabel.setVisible(false);
				userName.setVisible(false);
				pwdlabel.setVisible(false);
				password.setVisible(false);
				userName.setText("");
				password.setText("");
			}
		});

		// SQL authentication shows the credential fields. If the user name is empty, it puts "sa"
		// in it and clears the password; a name already typed is kept.
		sqlauthtype.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				winauthtype.setSelected(false);
				domainlabel.setVisible(false);
				domainName.setVisible(false);
				userLabel.setVisible(true);
				userName.setVisible(true);
				pwdlabel.setVisible(true);
				password.setVisible(true);
				if (userName.getText().equals("")) {
					userName.setText("sa");
					password.setText("");
				}
			}
		});

		userLabel.setText("User Name");
		add(userLabel);
		// These share inc with the buttons, so for MSSQL they sit 150 pixels lower than for the
		// other types.
		userLabel.setBounds(40, 240 + inc, 110, 15);
		add(userName);
		userName.setBounds(180, 240 + inc, 180, 19);
		pwdlabel.setText("Password");
		add(pwdlabel);
		pwdlabel.setBounds(40, 270 + inc, 110, 15);
		add(password);
		password.setText("");
		password.setBounds(180, 270 + inc, 180, 19);

		cancelButton.setText("Cancel");
		add(cancelButton);
		cancelButton.setBounds(190, 310 + inc, 80, 25);
		// Bound to mouse events rather than ActionListener, so only a mouse click on the button
		// ends the process; nothing is saved.
		cancelButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				System.exit(0);
			}
		});

		testButton.setText("Test Connection");
		add(testButton);
		testButton.setBounds(280, 310 + inc, 80, 25);
		// Runs the connection test on mouse release; the call to getButton has no effect on the
		// result.
		testButton.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				evt.getButton();
				doCheckDBOperation();
			}
		});

		saveButton.setText("Save");
		add(saveButton);
		saveButton.setBounds(100, 310 + inc, 80, 25);
		// Save runs the whole create, migrate and reconfigure sequence on a mouse click.
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				doSaveDBOperation();
			}
		});

		jPanel1.setBounds(0, 0, 360, 300);
		add(jPanel1);

		this.setTitle("Exchange Reporter Plus - DB Configuration");
		// The window icon is read from the images folder under the SERVER_HOME system property.
		String meImg = System.getProperty("SERVER_HOME") + File.separator + "images" + File.separator
				+ "adsspFavicon.jpg";
		Image im = Toolkit.getDefaultToolkit().getImage(meImg);
		this.setIconImage(im);
		
	}

	private boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName,
			String password) {
		boolean isNamedInstance = false; // Assume that instance and host name as same
		String dbUrl = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			// The instance is passed as a jTDS URL property. No database is named, so the query
			// runs against the login's default database.
			dbUrl = "jdbc:jtds:sqlserver://" + serverName + ";instance=" + instanceName;
			// Loads the jTDS driver class so that DriverManager can resolve the jdbc:jtds URL.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
			// With Windows authentication, no credentials are passed; the driver logs in with the
			// current Windows identity.
			if (isWinAuthType) {
				conn = DriverManager.getConnection(dbUrl);
			} else {
				conn = DriverManager.getConnection(dbUrl, userName, password);
			}
			stmt = conn.createStatement();
			resultSet = stmt.executeQuery(instanceQuery);
			String name = "";
			// If the query returns no row, name stays empty, which differs from any non-empty
			// host, so the result is true.
			if (resultSet.next()) {
				name = resultSet.getString(1);
			}
			if (!serverName.equalsIgnoreCase(name)) {
				isNamedInstance = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each resource is closed in its own try, so a failure closing the result set or
			// statement still lets the connection close.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception se) {
				se.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception se) {
				se.printStackTrace();
			}
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (Exception conE) {
				conE.printStackTrace();
			}
		}
		return isNamedInstance;
	}

	// Validates the input, creates the database and saves the new configuration
	private void doSaveDBOperation() {
		// Reads every field once up front; the rest of the method works only on these copies and
		// on the static flags.
		boolean validation = true;
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String domain = domainName.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		Boolean sslConnection = sslCheckBox.isSelected();		
		// Display name to short key; any name that is neither MSSQL nor PostgreSQL is treated as
		// "mysql".
		String _stype = "MSSQL Server".equals(stype) ? "mssql"
				: ("PostgreSQL Server".equals(stype) ? "postgres" : "mysql");
		// Always false for MySQL and PostgreSQL, since isWindowsAuthentication checks only MSSQL.
		boolean isWinAuthType = isWindowsAuthentication(stype);
		String instanceName = "";
		// The instance is taken only for MSSQL, either from the combo or from the manual field,
		// depending on autoConfig.
		if (_stype.equalsIgnoreCase("mssql")) {
			instanceName = getInstanceDetails();
		}
		
		String err = null;
		// Checks run in order and stop at the first failure: host, then port (MySQL and PostgreSQL
		// only), then database name, then a numeric port. For example, an empty database name with
		// port "abc" reports only the database name.
		if (sname.trim().equals("")) {
			err = "Please enter the valid server address !!!";
			validation = false;
		} else if (sport.trim().equals("") && !isWinAuthType && !_stype.equals("mssql")) {
			err = "Please enter the valid server port !!!";
			validation = false;
		} else if (db.trim().equals("")) {
			err = "Please enter the valid database name!!!";
			validation = false;
		} else {
			// Integer.parseInt is used only as a check; its value is thrown away, and a
			// NumberFormatException turns into the port error.
			try {
				if (!isWinAuthType && !_stype.equals("mssql")) {
					Integer.parseInt(sport);
				}
			} catch (Exception e) {
				err = "Please enter the valid server port !!!";
				validation = false;
			}
		}
		if (validation) {
			try {
				ChangeDBServer cdb = new ChangeDBServer();
				// The server must answer with exactly "yes"; any other text is shown to the user
				// as the reason and nothing is changed.
				String running = ChangeDBServer.isDBServerRunning(_stype, sname, sport, isWinAuthType, domain, uname, pwd,
						instanceName,sslConnection);
				logger.log(Level.INFO, "running:" + running);
				logger.log(Level.INFO, "stype:" + stype);
				
				if (!"yes".equals(running)) {
					JOptionPane.showMessageDialog(null, running, "Alert", JOptionPane.PLAIN_MESSAGE);
					return;
				}
				
				// The MySQL and PostgreSQL branches both return or exit, so the code after this
				// block runs only for MSSQL.
				if (!"MSSQL Server".equalsIgnoreCase(stype)) {
					if ("MySQL Server".equalsIgnoreCase(stype)) {
						alertTitle = ChangeDBServer.createDB("mysql", sname, sport, db, false, "", uname, pwd, null,sslConnection);
						// Creation counts as done either when createDB reports "Successfully
						// Executed" or when the database already shows in the catalog list, so
						// reusing an existing MySQL database is allowed. This branch updates the
						// config and returns without migrating data or exiting.
						if (alertTitle.indexOf("Successfully Executed") == -1 && !getDBAvailableStatus("mysql", sname, sport, db, false, "", uname, pwd, null, sslConnection)) {
							JOptionPane.showMessageDialog(null, alertTitle, "Alert", JOptionPane.PLAIN_MESSAGE);
							return;
						}
						cdb.updateDBConfigFile("mysql", sname, sport, db, false, "", uname, pwd, null, null,sslConnection);
						JOptionPane.showMessageDialog(null, "MY SQL server configured successfully.", "Alert",
								JOptionPane.PLAIN_MESSAGE);
						return;
					} else if ("PostgreSQL Server".equalsIgnoreCase(stype)) {
						// The database name is lower-cased before creation, the catalog check and
						// the config update, so all three use the same name.
						db=db.toLowerCase();
						boolean pmtStatus = true;
						alertTitle = ChangeDBServer.createDB("postgres", sname, sport, db, false, "", uname, pwd, null,sslConnection);
						if (alertTitle.indexOf("Successfully Executed") == -1 && !getDBAvailableStatus("postgres", sname, sport, db, false, "", uname, pwd, null, sslConnection)) {
							JOptionPane.showMessageDialog(null, alertTitle, "Alert", JOptionPane.PLAIN_MESSAGE);
							return;
						}
						// The migration order matters: Starter.initialize, then opening the
						// target, cleanup, table copy, stopping the database and the
						// post-migration tasks. pmtStatus is false only when the post-migration
						// tasks report failure.
						if (migrateData) {
							Properties destDBParams = ChangeDBServer.getUpdatedDBParams("postgres", sname, sport, db,
									isWinAuthType, uname, pwd, instanceName,sslConnection);
							Starter.initialize();
							cdb.initializeDB("postgres", destDBParams, logger);
							cdb.cleanUpTask(logger);
							DBMigrationUtil.migrateTables("postgres", destDBParams);
							cdb.stopDB(logger);
							logger.log(Level.INFO, "Data Migration completed successfully");
							logger.log(Level.INFO, "Starting PostMigrationTasks..Please wait..");
							pmtStatus = cdb.postgresPostMigrationTasks(logger);
							logger.log(Level.INFO, "PostMigrationTasks completed successfully..");
						}
						cdb.updateDBConfigFile("postgres", sname, sport, db, false, "", uname, pwd, null, null,sslConnection);		
						// After the config update, the XML files are renamed from the "mssql"
						// names to the "postgres" names, and then the process exits whatever
						// pmtStatus is.
						ChangeDBServer.renameXmlFiles("mssql", "postgres", logger);
						if (pmtStatus) {
							ConsoleOut.println("Postgres Server configured Successfully");
						} else {
							ConsoleOut.println("DB Migration Failed: Please contact 'support@vendor.example");
						}
						System.exit(0);
					}
					return;
				}
				
				// Unlike MySQL and PostgreSQL, MSSQL refuses an existing database name. The
				// database must be absent from the catalog list before it is created.
				Boolean isAlreadyDBAvailable = getDBAvailableStatus("mssql", sname, sport, db, isWinAuthType, domain,
						uname, pwd, instanceName,sslConnection);
				if (!isAlreadyDBAvailable) {
					logger.info("Given Database \"" + db
							+ "\" is not available in SQL Server, going to create a database");
					alertTitle = ChangeDBServer.createDB("mssql", sname, sport, db, isWinAuthType, domain, uname, pwd,instanceName,sslConnection);
					logger.log(Level.INFO, "Create Database Status : " + alertTitle);
					// The save stops unless createDB reports "Successfully Executed".
					// isAlreadyDBAvailable is known to be false here, so only the message decides.
					if (alertTitle.indexOf("Successfully Executed") == -1 && !isAlreadyDBAvailable) {
						JOptionPane.showMessageDialog(null, alertTitle, "Alert", JOptionPane.PLAIN_MESSAGE);
						return;
					}
					// Not a named instance: connect without an instance name
					if (!isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd)) {
						// The instance name is dropped when the server answers under its plain
						// host name, or when the check fails, so later connections use the host
						// alone.
						instanceName = "";
					}
					// These connection properties for the new database are passed both to
					// initializeDB and to the table migration.
					Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, db, isWinAuthType, uname,
							pwd, instanceName,sslConnection);
					logger.log(Level.INFO, "destDBParams:" + destDBParams.stringPropertyNames());
					boolean pmtStatus = true;
					if (migrateData) {
						cdb.initializeDB("mssql", destDBParams, logger);
						cdb.cleanUpTask(logger);
						logger.log(Level.INFO, "Starting Migration..Please wait..");
						// The form is hidden for the rest of the migration; the process ends at
						// the exit below without showing it again.
						this.setVisible(false); // hide the change db swing ui
												// Dialog
						DBMigrationUtil.migrateTables("mssql", destDBParams);
						cdb.stopDB(logger);
						logger.log(Level.INFO, "Data Migration completed successfully");
						logger.log(Level.INFO, "Starting PostMigrationTasks..Please wait..");
						pmtStatus = cdb.postMigrationTasks(logger);
						logger.log(Level.INFO, "PostMigrationTasks completed successfully..");
					}
					cdb.updateDBConfigFile("mssql", sname, sport, db, isWinAuthType, domain, uname, pwd, null,
							instanceName,sslConnection);
					// The renaming starts from the inbuilt server name in dbDetMap, not from a
					// fixed key as in the PostgreSQL branch.
					ChangeDBServer.renameXmlFiles((String) this.dbDetMap.get("DB_SERVER_NAME"), "mssql", logger);
					if (pmtStatus) {
						ConsoleOut.println("MSSQL Server configured Successfully");
					} else {
						ConsoleOut.println("DB Migration Failed: Please contact 'support@vendor.example");
					}
					// The process ends here on every MSSQL path that gets this far, including a
					// failed post-migration step, which only changes the console message.
					System.exit(0);
				} else {
					logger.info("Given Database " + db + " is already available in SQL Server");
					JOptionPane.showMessageDialog(null, "Already a database exist, Please give different name",
							"Alert", JOptionPane.PLAIN_MESSAGE);
					return;
				}

			} catch (Throwable ex) {
				// Any error or exception during connection, creation or migration is printed and
				// logged, and then the process exits; the config is left in whatever state the
				// failing step reached.
				ex.printStackTrace();
				logger.log(Level.INFO, ex.getMessage());
				System.exit(0);
			}
		} else {
			JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Reports whether dbName is among the server's catalogs. It connects with a server-level URL
	 * from ChangeDBServer, walks DatabaseMetaData.getCatalogs and matches names ignoring case. Any
	 * exception, a failed login included, gives false, so callers cannot tell "absent" from
	 * "unreachable".
	 */
	private Boolean getDBAvailableStatus(String stype, String server, String port, String dbName,
			boolean isWinAuthType, String domain, String user, String pword, String instanceName,Boolean sslConnection) {
		Boolean isAvailable = false;
		Connection conn = null;
		DatabaseMetaData dm = null;
		ResultSet rs = null;
		try {
			String conUrl = ChangeDBServer.getConnectionURL(stype, server, port, isWinAuthType, domain, instanceName,sslConnection);
			if (isWinAuthType) {
				conn = DriverManager.getConnection(conUrl);
			} else {
				conn = DriverManager.getConnection(conUrl, user, pword);
			}
			// The loop does not stop at the first match; it keeps going so that every catalog name
			// is logged.
			if (conn != null) {
				dm = conn.getMetaData();
				rs = dm.getCatalogs();
				String availDBNames;
				logger.info("Given DataBase Name :: " + dbName);
				logger.info("Available Database in given SQL Server :: ");
				while (rs.next()) {
					availDBNames = rs.getString(1);
					logger.info("\t\t" + availDBNames);
					if (dbName.toLowerCase().equalsIgnoreCase(availDBNames.toLowerCase())) {
						isAvailable = true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return isAvailable;
	}
	
	
	/**
	 * Returns the MSSQL instance name. In auto mode, it is the middle part of the selected combo
	 * entry (empty if nothing is selected or the entry has one part). In manual mode, it is the
	 * typed text as it stands.
	 */
	private String getInstanceDetails() {
		String instName = "";
		if (autoConfig) {
			Object selectedInstance = sqlinstance.getSelectedItem();
			String instanceDetails = selectedInstance != null ? selectedInstance.toString() : null;
			instName = getInstanceName(instanceDetails);
		} else {
			instName = instanceName.getText();
		}
		return instName;
	}

	// Validates the input and tests the connection to the selected database server
	private void doCheckDBOperation() {
		// Collects the same inputs as doSaveDBOperation, but only tests them: nothing is created,
		// migrated or saved.
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String domain = domainName.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		Boolean sslConnection = sslCheckBox.isSelected();
		String _stype = "MSSQL Server".equals(stype) ? "mssql"
				: ("PostgreSQL Server".equals(stype) ? "postgres" : "mysql");
		boolean isWinAuthType = isWindowsAuthentication(stype);

		boolean validation = true;
		String err = null;
		String instanceName = null;
		// instanceName stays null for MySQL and PostgreSQL and is passed as null to
		// isDBServerRunning.
		if (_stype.equalsIgnoreCase("mssql")) {
			logger.info("Get InstaceDetails ");
			instanceName = getInstanceDetails();
			logger.info("Instance Name : " + instanceName);
			logger.info("success");
		}
		// These checks differ from Save. The host may be empty with Windows authentication, and a
		// user name is required when Windows authentication is off. Windows authentication is only
		// possible for MSSQL.
		if (sname.trim().equals("") && !isWinAuthType) {
			err = "Please enter the valid server address !!!";
			validation = false;
		} else if (sport.trim().equals("") && !isWinAuthType && !_stype.equals("mssql")) {
			err = "Please enter the valid server port !!!";
			validation = false;
		} else if (db.trim().equals("")) {
			err = "Please enter the valid database name!!!";
			validation = false;
		} else if (uname.trim().equals("") && !isWinAuthType) {
			err = "Please enter the user name !!!";
			validation = false;
		} else {
			try {
				if (!isWinAuthType && !_stype.equals("mssql")) {
					Integer.parseInt(sport);
				}
			} catch (Exception e) {
				err = "Please enter the valid server port !!!";
				validation = false;
			}

		}
		if (!validation) {
			JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
		} else {
			// Starts as "no" so that an exception from isDBServerRunning ends in the failure
			// dialog showing "no".
			String running = "no";
			try {
				running = ChangeDBServer.isDBServerRunning(_stype, sname, sport, isWinAuthType, domain, uname, pwd, instanceName,sslConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ("yes".equals(running)) {
				// For MSSQL, a good connection also runs the bulk-copy check. Its warning, if any,
				// appears before the success dialog, and the success dialog is still shown.
				if ("MSSQL Server".equals(stype)) {
					sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
				}
				JOptionPane.showMessageDialog(null, "Connection Established Successfully.", "Alert",
						JOptionPane.PLAIN_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, running, "Alert", JOptionPane.PLAIN_MESSAGE);
			}
		}
	}

	/**
	 * Runs the bulk-copy query check for the given MSSQL connection. On anything other than "BCP
	 * OK", it shows the message and opens the help page with the Windows rundll32 URL handler. A
	 * failure to start that process is only printed.
	 */
	private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType,
			String instanceName) {
		String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd, instanceName);
		List<String> commandToExecute = new ArrayList<String>();
		if (!"BCP OK".equals(bcpMsg)) {
			JOptionPane.showMessageDialog(null, bcpMsg, alertTitle, JOptionPane.WARNING_MESSAGE);
			try {
				commandToExecute.add("rundll32");
				commandToExecute.add("url.dll,FileProtocolHandler");
				commandToExecute.add("https://docs.vendor.example/help/configuring-mssql-server.html");
				ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
				processBuilder.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists SQL Server instances on hostName by sending a one-byte UDP request to port 1434 and
	 * reading a single reply of up to 2048 bytes. Each returned element is "server;instance;port",
	 * made from the ServerName, InstanceName and tcp fields of one record. Errors are reported in
	 * a dialog or printed, and then the buffer is parsed as it stands.
	 */
	private Object[] getNamedInstance(String hostName) {
		DatagramSocket ds = null;
		byte[] bytBuffer = new byte[2048];
		try {
			ds = new DatagramSocket();
			// Without this timeout, receive would block the form forever when nothing answers;
			// after 6 seconds, SocketTimeoutException leads to the timeout dialog.
			ds.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			// Connecting the datagram socket is what lets an ICMP refusal come back as
			// PortUnreachableException on receive, which leads to the dialog listing likely
			// causes.
			ds.connect(iadd, 1434);
			DatagramPacket dp;
			byte[] msg = new byte[] { 2 };
			dp = new DatagramPacket(msg, msg.length);
			ds.send(dp);
			DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
			ds.receive(dpr);
		} catch (PortUnreachableException ure) {
			String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
			msg += "1) SQL server is not installed in " + hostName + "\n";
			msg += "2) There is a firewall blocking port 1434 on the server\n";
			msg += "3) If you are using MSSQL Server 2005, Please start the 'SQL Server Browser' from the Services\n";
			JOptionPane.showMessageDialog(null, msg, alertTitle, JOptionPane.PLAIN_MESSAGE);
		} catch (UnknownHostException uhe) {
			JOptionPane.showMessageDialog(null, "Unknown host : " + hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
		} catch (SocketTimeoutException ste) {
			JOptionPane.showMessageDialog(null,
					"Socket Time out while fetching the database instances from host : " + hostName, alertTitle,
					JOptionPane.PLAIN_MESSAGE);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// The whole 2048-byte buffer is decoded with the platform charset, including any unused
		// tail after the reply.
		String instances = new String(bytBuffer);
		// Records are separated by ";;" and fields within a record by single ";", laid out as
		// name/value pairs. trim also drops NUL padding characters, so records that are only
		// padding are skipped.
		String[] instance = instances.split(";;");
		int len = instance.length;
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < len; i++) {
			if (!instance[i].trim().equals("")) {
				String[] temp = instance[i].split(";");
				int l = temp.length;
				String val = "";
				// Steps by two, so temp[j] is a field name and temp[j + 1] its value. For example,
				// "ServerName;srv1;InstanceName;INST1;Version;9;tcp;1433" gives "srv1;INST1;1433",
				// and fields other than these three are skipped.
				for (int j = 0; j < l; j += 2) {
					if (temp[j].indexOf("ServerName") >= 0) {
						val = val + temp[j + 1].trim();
					} else if (temp[j].indexOf("InstanceName") >= 0) {
						val = val + ";" + temp[j + 1].trim();
					} else if (temp[j].indexOf("tcp") >= 0) {
						val = val + ";" + temp[j + 1].trim();
					}
				}
				v.add(val);
			}
		}
		return v.toArray();
	}

	/**
	 * Method used to determine whether SQL Server authentication uses Windows
	 * Authentication
	 *
	 * @return boolean - Whether the selected radio button has the value of Windows
	 * 		   Authentication
	 */
	private boolean isWindowsAuthentication(String stype) {
		boolean isWinAuthType = false;
		if ("MSSQL Server".equals(stype)) {
			// AbstractButton.getSelectedObjects returns null when the radio is not selected, so a
			// non-null array means Windows authentication is chosen.
			Object[] authType = winauthtype.getSelectedObjects();
			if (authType != null) {
				isWinAuthType = true;
			}
		}
		return isWinAuthType;
	}

	/**
	 * Returns the second ";"-separated part of an instance entry. For example, "srv1;INST1;1433"
	 * gives "INST1". A null input or one without a ";" gives "".
	 */
	public static String getInstanceName(String instanceDetails) {
		String instanceName="";
		try {
			if(instanceDetails!=null) {
				String[] instanceDetailsArray = instanceDetails.split("\\;");
				if (instanceDetailsArray.length > 1) {
					instanceName = instanceDetailsArray[1];
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return instanceName;
	}
	
	public static void main(String args[]) throws Exception {
		// Only the exact first argument "true" turns migration on by default; any other value
		// leaves the No radio selected.
		if (args.length > 0 && "true".equals(args[0])) {
			migrateData = true;
		}

		// The high-availability check needs the product home set from the server.home system
		// property first. When HA is enabled, the tool refuses to run and exits before building
		// the form.
		com.calvodex.ads.fw.ha.HAHandler.setProductHome(System.getProperty("server.home"));
		if (com.calvodex.ads.fw.ha.HAHandler.isHAEnabled()) {
			JOptionPane.showMessageDialog(null,
					"High availability setup must be disabled before you can change the database.", "Change DB - Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		// The constructor may throw, for example while loading the inbuilt DB details; main lets
		// that end the program.
		ChangeDBServerGUI obj = new ChangeDBServerGUI();
		obj.setLocation(300, 200);
		obj.setSize(430, 550);
		obj.setVisible(true);
	}

	/**
	 * Re-lays the form out for MySQL. It hides every MSSQL-only control and the migrate choice,
	 * puts the rows at fixed positions, and pre-fills host, port, database and user from the
	 * inbuilt details.
	 */
	public void callMYSQLUI() throws Exception {
		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false);
		winauthtype.setVisible(false);
		sqlauthtype.setVisible(false);
		domainlabel.setVisible(false);
		domainName.setVisible(false);
		migrateDataLabel.setVisible(false);
		migrateDataYesButton.setVisible(false);
		migrateDataNoButton.setVisible(false);
		autoConfigButton.setVisible(false);
		manualConfigButton.setVisible(false);
		instanceName.setVisible(false);
		instanceNameText.setVisible(false);
		// SSL is also unticked here, so a MySQL save never passes a stale MSSQL SSL choice to
		// ChangeDBServer.
		sslCheckBox.setVisible(false);
		sslCheckBox.setSelected(false);
		// MOVING UP ELEMENTS BY 60 pixels
		database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60);
		dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60);
		userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60);
		userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60);
		pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60);
		password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60);
		saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60);
		cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() - 60);
		testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() - 60);
		serverType.setSelectedItem("MySQL Server");
		// These absolute bounds replace the positions just shifted by 60, so the final layout does
		// not depend on where the widgets were before.
		dblabel.setBounds(40, 180, 110, 15);
		database.setBounds(180, 180, 180, 19);
		userLabel.setBounds(40, 210, 110, 15);
		userName.setBounds(180, 210, 180, 19);
		pwdlabel.setBounds(40, 240, 110, 15);
		password.setBounds(180, 240, 180, 19);
		migrateDataLabel.setBounds(40, 270, 80, 25);
		migrateDataYesButton.setBounds(180, 270, 80, 25);
		migrateDataNoButton.setBounds(250, 270, 80, 25);
		cancelButton.setBounds(190, 300, 80, 25);
		testButton.setBounds(280, 300, 80, 25);
		saveButton.setBounds(100, 300, 80, 25);

		serverAddress.setText((String) this.dbDetMap.get("HOST_NAME"));
		// PORT is held as a Long in the inbuilt details map, so it is converted to text for the
		// port field.
		String portNo = ((Long) this.dbDetMap.get("PORT")).toString();
		this.port.setText(portNo);
		userLabel.setVisible(true);
		pwdlabel.setVisible(true);
		userName.setVisible(true);
		password.setVisible(true);
		this.database.setText((String) this.dbDetMap.get("DB_NAME"));
		this.userName.setText((String) this.dbDetMap.get("USERNAME"));
		this.password.setText("");
		this.portlabel.setVisible(true);
		this.port.setVisible(true);
		// When MSSQL is the active database, the inbuilt database name is cleared so the user must
		// enter one.
		String stype = ChangeDBServer.getActiveDB();
		if (stype.equals("mssql")) {
			database.setText("");
			userName.setText((String) this.dbDetMap.get("USERNAME"));
			password.setText("");
		}
	}

	/**
	 * Re-lays the form out for PostgreSQL. It hides the MSSQL controls but, unlike MySQL, keeps
	 * the migrate choice visible. It takes host and port from the inbuilt details and leaves
	 * database, user and password empty to be filled in.
	 */
	public void callPGSQLUI() throws Exception {
		sqlinstance.setVisible(false);
		sqlinstancelabel.setVisible(false);
		authtypelabel.setVisible(false);
		winauthtype.setVisible(false);
		sqlauthtype.setVisible(false);
		domainlabel.setVisible(false);
		domainName.setVisible(false);
		migrateDataLabel.setVisible(true);
		migrateDataYesButton.setVisible(true);
		migrateDataNoButton.setVisible(true);
		autoConfigButton.setVisible(false);
		manualConfigButton.setVisible(false);
		instanceName.setVisible(false);
		instanceNameText.setVisible(false);
		sslCheckBox.setVisible(false);
		sslConnectionLabel.setVisible(false);
		
		// MOVING UP ELEMENTS BY 60 pixels
		database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60);
		dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60);
		userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60);
		userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60);
		pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60);
		password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60);
		saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60);
		cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() - 60);
		testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() - 60);
		serverType.setSelectedItem("PostgresSQL Server");
		// As in callMYSQLUI, fixed bounds set the final positions whatever the shifts above
		// produced.
		dblabel.setBounds(40, 180, 110, 15);
		database.setBounds(180, 180, 180, 19);
		userLabel.setBounds(40, 210, 110, 15);
		userName.setBounds(180, 210, 180, 19);
		pwdlabel.setBounds(40, 240, 110, 15);
		password.setBounds(180, 240, 180, 19);
		migrateDataLabel.setBounds(40, 270, 80, 25);
		migrateDataYesButton.setBounds(180, 270, 80, 25);
		migrateDataNoButton.setBounds(260, 270, 80, 25);
		cancelButton.setBounds(190, 300, 80, 25);
		testButton.setBounds(280, 300, 80, 25);
		saveButton.setBounds(100, 300, 80, 25);

		// Only host and port come from the inbuilt details; the credential and database fields are
		// cleared on the lines below.
		serverAddress.setText((String) this.dbDetMap.get("HOST_NAME"));
		String portNo = ((Long) this.dbDetMap.get("PORT")).toString();
		this.port.setText(portNo);
		userLabel.setVisible(true);
		pwdlabel.setVisible(true);
		userName.setVisible(true);
		password.setVisible(true);
		this.database.setText("");
		this.userName.setText("");
		this.password.setText("");
		this.portlabel.setVisible(true);
		this.port.setVisible(true);
		String stype = ChangeDBServer.getActiveDB();
		if (stype.equals("mssql")) {
			database.setText("");
			userName.setText("");
			password.setText("");
		}
	}

	/**
	 * Re-lays the form out for MSSQL. It shows the instance, authentication, migrate and SSL
	 * controls at fixed positions and fills them from the stored MSSQL details in
	 * ChangeDBServer.getDBDetails("mssql"). The authentication radios and the SSL box follow the
	 * stored settings.
	 */
	public void callMSSQLUI() throws Exception {
		HashMap hash = null;

		sqlinstance.setVisible(true);
		sqlinstancelabel.setVisible(true);
		authtypelabel.setVisible(true);
		winauthtype.setVisible(true);
		sqlauthtype.setVisible(true);
		migrateDataLabel.setVisible(true);
		migrateDataYesButton.setVisible(true);
		migrateDataNoButton.setVisible(true);
		sslCheckBox.setVisible(true);
		sslConnectionLabel.setVisible(true);
		autoConfigButton.setVisible(true);
		manualConfigButton.setVisible(true);
		instanceName.setVisible(false);
		instanceNameText.setVisible(false);
		// MOVING DOWN ELEMENTS BY 60 pixels
		migrateDataLabel.setLocation((int) migrateDataLabel.getLocation().getX(),
				(int) migrateDataLabel.getLocation().getY() + 60);
		migrateDataYesButton.setLocation((int) migrateDataYesButton.getLocation().getX(),
				(int) migrateDataYesButton.getLocation().getY() + 60);
		migrateDataNoButton.setLocation((int) migrateDataNoButton.getLocation().getX(),
				(int) migrateDataNoButton.getLocation().getY() + 60);
		authtypelabel.setLocation((int) authtypelabel.getLocation().getX(),
				(int) authtypelabel.getLocation().getY() + 60);
		winauthtype.setLocation((int) winauthtype.getLocation().getX(), (int) winauthtype.getLocation().getY() + 60);
		sqlauthtype.setLocation((int) sqlauthtype.getLocation().getX(), (int) sqlauthtype.getLocation().getY() + 60);
		dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() + 60);
		database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() + 60);
		domainlabel.setLocation((int) domainlabel.getLocation().getX(), (int) domainlabel.getLocation().getY() + 60);
		domainName.setLocation((int) domainName.getLocation().getX(), (int) domainName.getLocation().getY() + 60);
		userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() + 60);
		userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() + 60);
		pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() + 60);
		password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() + 60);
		saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() + 60);
		cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() + 60);
		testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() + 60);
		sslCheckBox.setLocation((int) sslCheckBox.getLocation().getX(), (int) sslCheckBox.getLocation().getY()+60);
		sslConnectionLabel.setLocation((int) sslConnectionLabel.getLocation().getX(), (int) sslConnectionLabel.getLocation().getY()+60);
		// These absolute bounds set the final MSSQL layout: instances at y=180, SSL at 215,
		// Database at 240, then 30-pixel steps down to the buttons at 450.
		dblabel.setBounds(40, 240, 110, 15);
		database.setBounds(180, 240, 180, 19);
		migrateDataLabel.setBounds(40, 270, 133, 15);
		migrateDataYesButton.setBounds(173, 270, 60, 15);
		migrateDataNoButton.setBounds(233, 270, 60, 15);
		authtypelabel.setBounds(40, 300, 110, 15);
		winauthtype.setBounds(35, 330, 170, 15);
		sqlauthtype.setBounds(205, 330, 190, 15);
		domainlabel.setBounds(40, 360, 110, 15);
		domainName.setBounds(180, 360, 180, 19);
		userLabel.setBounds(40, 390, 110, 15);
		userName.setBounds(180, 390, 180, 19);
		pwdlabel.setBounds(40, 420, 110, 15);
		password.setBounds(180, 420, 180, 19);
		cancelButton.setBounds(190, 450, 80, 25);
		testButton.setBounds(280, 450, 80, 25);
		saveButton.setBounds(100, 450, 80, 25);
		sslCheckBox.setBounds(36, 215, 17, 15);
		sslConnectionLabel.setBounds(60, 210, 420, 24);
		sqlinstancelabel.setBounds(40, 150, 420, 24);
		sqlinstance.setBounds(40, 180, 320, 24);

		hash = ChangeDBServer.getDBDetails("mssql");

		// With SQL authentication stored, the stored user name is shown. When MySQL or PostgreSQL
		// is active, it is replaced by "sa" and an empty password.
		if (!ChangeDBServer.isWinAuthType()) {
			winauthtype.setSelected(false);
			sqlauthtype.setSelected(true);
			domainlabel.setVisible(false);
			domainName.setVisible(false);
			userLabel.setVisible(true);
			userName.setVisible(true);
			pwdlabel.setVisible(true);
			password.setVisible(true);
			String stype = ChangeDBServer.getActiveDB();
			userName.setText((String) hash.get("USERNAME"));
			if (stype.equals("mysql") || stype.equals("postgres")) {
				userName.setText("sa");
				password.setText("");
			}
		} else {
			// With Windows authentication stored, the credential fields are hidden and emptied;
			// the domain is filled in but stays hidden.
			sqlauthtype.setSelected(false);
			winauthtype.setSelected(true);
			domainlabel.setVisible(false);
			domainName.setVisible(false);
			domainName.setText((String) hash.get("DOMAINNAME"));
			userLabel.setVisible(false);
			userName.setVisible(false);
			userName.setText("");
			pwdlabel.setVisible(false);
			password.setVisible(false);
			password.setText("");
		}
		
		if(ChangeDBServer.isSSLEnabled()) {
			sslCheckBox.setSelected(true);
		} else {
			sslCheckBox.setSelected(false);
		}
		// Unlike the inbuilt map, this map holds PORT as a String. The port is filled in but then
		// hidden, since MSSQL connects through the instance.
		serverAddress.setText((String) hash.get("HOST"));
		port.setText((String) hash.get("PORT"));
		database.setText((String) hash.get("DATABASE"));
		password.setText("");
		port.setVisible(false);
		portlabel.setVisible(false);
	}
	
}
