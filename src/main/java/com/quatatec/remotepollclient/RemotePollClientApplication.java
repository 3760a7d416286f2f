/*
 * Starts the client. main prepares the process: it sets the log file path, registers the URL
 * protocol and detects proxies on Windows, and sets up dock and URL handling on macOS. It then
 * parses the command line into system properties and calls JavaFX launch. start runs Spring on a
 * background thread. In normal mode it shows a splash screen first and builds the main window from
 * main.fxml once the context is up; in silent mode no window is created. The stage and Spring
 * context are kept in static fields for other classes, and stop closes the receivers and the
 * context before exiting.
 */
package com.quatatec.remotepollclient;

import com.quatatec.remotepollclient.api.RemotePollApi;
import com.quatatec.remotepollclient.mac.MacApplication;
import com.quatatec.remotepollclient.mac.MacProcessInfoUtils;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@SpringBootApplication
public class RemotePollClientApplication extends Application {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemotePollClientApplication.class);
	private static final String URL_PROTOCOL = "com-quatatec-remotepoll";
	private static String[] savedArgs;
	private static Stage primaryStage;
	private static ConfigurableApplicationContext springContext;
	private RPSplashScreen splashScreen;
	private FXMLLoader fxmlLoader;

	public static void main(final String[] args) {
		// Runs first so logging.file is in place before Spring Boot sets up logging.
		setupLogging();

		boolean argsValid = true;
		savedArgs = args;

		String os = System.getProperty("os.name");
		if (os.toLowerCase().indexOf("win") >= 0) {
			// Registration happens only when the launcher exe sits two directories above the jar;
			// for C:/app/lib/client.jar the file checked is C:/app\RemotePoll.exe.
			File jar = new File(getJarPath());
			if (jar.exists()) {
				LOGGER.info("JAR Path:  " + jar.toString());
				String exePath = "";
				try {
					exePath = jar.getParentFile().getParent() + "\\RemotePoll.exe";
				} catch (Exception ex) {
					LOGGER.error("Error Getting EXE Path", ex);
				}
				File exe = new File(exePath);
				if (exe.exists()) {
					LOGGER.info("EXE Path:  " + exePath);
					LOGGER.info("Adding RemotePoll browser protocol");
					// These entries register the custom URL scheme for the current user, so
					// opening such a link starts the exe with the arguments weblaunch and the full
					// link, which the loop below parses.
					writeRegistryString("HKEY_CURRENT_USER\\Software\\Classes\\" + URL_PROTOCOL, "URL Protocol", "");
					writeRegistryString("HKEY_CURRENT_USER\\Software\\Classes\\" + URL_PROTOCOL, "",
							"URL:" + URL_PROTOCOL + " Protocol");
					writeRegistryString("HKEY_CURRENT_USER\\Software\\Classes\\" + URL_PROTOCOL + "\\DefaultIcon", "",
							"\\\"" + exePath + "\\\"");
					writeRegistryString(
							"HKEY_CURRENT_USER\\Software\\Classes\\" + URL_PROTOCOL + "\\shell\\open\\command", "",
							"\\\"" + exePath + "\\\" \\\"weblaunch\\\" \\\"%1\\\"");
				}
			}

			//Attempt to detect and use any proxy from the OS		
			setupProxies();
		}

		boolean silentMode = false;
		int silentPort = 0;
		if (args.length > 0) {
			// Example: for args port 5000, index 0 turns on silent mode and parses 5000, i++ skips
			// the value, and the loop ends. A missing or non-numeric port marks the arguments
			// invalid.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("port")) {
					silentMode = true;
					if (args.length > i + 1) {
						try {
							silentPort = Integer.parseInt(args[i + 1]);
						} catch (Exception ex) {
							argsValid = false;
						}
					} else {
						argsValid = false;
					}
					i++;
				}
				// The bounds check is needed because i may have just moved past the last argument
				// after a port value.
				if (i < args.length && args[i].equals("weblaunch")) {
					if (args.length > i + 1) {
						argsValid = setWebLaunchProperties(args[i + 1]);
					} else {
						argsValid = false;
					}
				}
			}
		}

		LOGGER.info("Launching RemotePoll Application");

		// Runs before launch so the macOS URL handler and dock state are set when the app starts.
		setOsDockIcon(silentMode);

		// Bad arguments end the process with status -1 before JavaFX or Spring start.
		if (!argsValid) {
			System.exit(-1);
		} else {
			// Set the initial run mode
			if (silentMode) {
				// SilentService is created only when this property is present, and start reads it
				// to skip the UI.
				System.setProperty("silentMode", "true");
				System.setProperty("silentPort", Integer.toString(silentPort));
			}
		}

		launch(args);
	}

	private static void setupProxies() {
		//Set system Proxy
		System.setProperty("java.net.useSystemProxies", "true");
		LOGGER.info("detecting proxies");
		List<Proxy> proxies = null;
		try {
			// The lookup is for one fixed https URI, so only proxies chosen for that target are
			// picked up.
			proxies = ProxySelector.getDefault().select(new URI("https://api.vendor.example"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (proxies != null) {
			for (Iterator<Proxy> iter = proxies.iterator(); iter.hasNext();) {
				Proxy proxy = iter.next();
				LOGGER.info("proxy type : " + proxy.type());
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				// A DIRECT entry has no address, which is the no-proxy case.
				if (addr == null) {
					LOGGER.info("No Proxy");
				} else {
					// Each entry with an address overwrites the shared RemotePollApi fields, so
					// with several proxies the last one in the list wins.
					RemotePollApi.useProxy = true;
					LOGGER.info("proxy hostname : " + addr.getHostName());
					RemotePollApi.proxyHost = addr.getHostName();
					LOGGER.info("proxy port : " + addr.getPort());
					RemotePollApi.proxyPort = addr.getPort();
				}
			}
		}
	}

	private static boolean setWebLaunchProperties(String data) {
		boolean result = true;
		System.setProperty("webLaunch", "true");
		try {
			data = data.replace(URL_PROTOCOL + "://", "");
			data = data.replace(URL_PROTOCOL + ":", "");
			System.setProperty("webLaunchServer", data.split("/")[0]);
			System.setProperty("webLaunchSession", data.split("/")[1]);
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Example: a code source file:/C:/app/lib/client.jar!/... is cut after .jar and then after the
	 * first :/, giving C:/app/lib/client.jar. That path is URL-decoded, so %20 becomes a space.
	 * Off Windows, the leading slash removed by the :/ cut is put back. Errors are logged and the
	 * path built so far is returned.
	 */
	private static String getJarPath() {
		String ret = "";
		try {
			URL url = RemotePollClientApplication.class.getProtectionDomain().getCodeSource().getLocation();
			ret = url.getFile().substring(0, url.getFile().indexOf(".jar!") + 4);
			ret = ret.substring(ret.indexOf(":/") + 2, ret.length());
			ret = URLDecoder.decode(ret, "UTF-8");
			if (System.getProperty("os.name").toLowerCase().indexOf("win") < 0) {
				ret = "/" + ret;
			}
		} catch (Exception ex) {
			LOGGER.error("Error Getting Jar Path", ex);
		}
		return ret;
	}

	private static void writeRegistryString(String path, String key, String value) {
		try {
			String command = "";
			// An empty key writes the key's default value through /ve; otherwise /v names the
			// value. /f overwrites without prompting.
			if (key.isEmpty()) {
				command = "reg add \"" + path + "\" /t REG_SZ /ve /d \"" + value + "\" /f";
			} else {
				command = "reg add \"" + path + "\" /t REG_SZ /v \"" + key + "\" /d \"" + value + "\" /f";
			}
			Process overwriter = Runtime.getRuntime().exec(command);
			// Waiting keeps the registry writes in call order.
			overwriter.waitFor();
		} catch (Exception ex) {
			LOGGER.error("Error Writing Windows Registry Value", ex);
		}
	}

	private static void setOsDockIcon(boolean silentMode) {
		try {
			String os = System.getProperty("os.name").toLowerCase();

			// Runs only on macOS, where a custom-scheme launch arrives as an OpenURI event rather
			// than as a command-line argument.
			if (os.contains("os x")) {
				try {
					Desktop.getDesktop().setOpenURIHandler(new OpenURIHandler() {

						@Override
						public void openURI(OpenURIEvent event) {
							// Only the system properties are set; the boolean result is ignored
							// here.
							setWebLaunchProperties(event.getURI().toString());
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Silent mode hides the dock icon instead of setting one.
				if (!silentMode) {
					Image appIcon = Toolkit.getDefaultToolkit().getImage(
							RemotePollClientApplication.class.getResource("/icons/remotepoll-icon-512x512.png"));
					Taskbar.getTaskbar().setIconImage(appIcon);
				} else {
					MacApplication.hideDockIcon();
				}

				MacProcessInfoUtils.beginActivityWithOptions("polling");
			}
		} catch (Exception e) {
			LOGGER.error("Error Setting OS Dock Icon for Mac OS X", e);
		}
	}

	private static void setupLogging() {
		String logFilePath = "";
		String os = System.getProperty("os.name").toLowerCase();
		// On other platforms logging.file is not set, leaving Spring Boot's default logging.
		if (os.contains("os x")) {
			logFilePath = System.getProperty("user.home") + "/Library/Application Support/Turning Technologies/RemotePoll/";
		} else if (os.contains("win")) {
			logFilePath = System.getenv("APPDATA") + "\\Turning Technologies\\RemotePoll\\";
		}
		if (!logFilePath.isEmpty()) {
			logFilePath = logFilePath + "RemotePoll.log";
			System.setProperty("logging.file", logFilePath);
		}
	}

	@Override
	public void init() throws Exception {

		super.init();
	}

	@Override
	public void start(Stage primaryStage) {

		String silentModeSetting = System.getProperty("silentMode");
		// In silent mode no stage is stored, so getStage returns null and neither splash nor main
		// window appears.
		if (silentModeSetting == null || !silentModeSetting.equals("true")) {
			RemotePollClientApplication.primaryStage = primaryStage;

			splashScreen = new RPSplashScreen();
			splashScreen.showSplashScreen();
		}

		// Spring starts on a separate thread so the JavaFX thread stays free to paint the splash
		// screen meanwhile.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				springContext = SpringApplication.run(RemotePollClientApplication.this.getClass(), savedArgs);

				if (silentModeSetting == null || !silentModeSetting.equals("true")) {
					// Scene building is posted to the JavaFX thread, where stages must be shown.
					Platform.runLater(() -> {

						fxmlLoader = new FXMLLoader();
						// Controllers come from the Spring context, so MainController arrives with
						// its autowired fields set before initialize runs.
						fxmlLoader.setControllerFactory(type -> springContext.getBean(type));
						fxmlLoader.setResources(ResourceBundle.getBundle("i18n/messages"));
						fxmlLoader.setLocation(RemotePollClientApplication.this.getClass().getResource("/fxml/main.fxml"));
						Parent rootNode;
						try {

							rootNode = fxmlLoader.load();

							rootNode.getStylesheets().addAll("/css/main.css", "/css/global.css");

							// The minimum size equals the initial 815x475 scene, so the window
							// cannot shrink below its starting layout.
							primaryStage.setMinHeight(475);
							primaryStage.setMinWidth(815);

							// The title comes from the javafx.title property when configured;
							// otherwise none is set.
							String mainViewTitle = springContext.getEnvironment().getProperty("javafx.title");
							if (mainViewTitle != null) {
								primaryStage.setTitle(mainViewTitle);
							}

							if (splashScreen != null) {
								splashScreen.hideSplashScreen();
							}

							Scene mainScene = new Scene(rootNode, 815, 475);
							primaryStage.setScene(mainScene);
							primaryStage.show();
						} catch (Exception ex) {
							LOGGER.error("Error showing main screen", ex);
						}
					});
				}

			}
		});
		t.start();
	}

	@Override
	public void stop() {
		// Receivers are closed first, then the context; System.exit then ends the JVM even if
		// non-daemon threads are still running.
		ReceiverManager.closeInstance();

		springContext.close();
		System.exit(0);
	}

	public static Stage getStage() {
		return primaryStage;
	}

	public static ConfigurableApplicationContext getSpringContext() {
		return springContext;
	}

	@Bean
	public ReloadableResourceBundleMessageSource messageSource() {
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		messageSource.setBasenames("classpath:i18n/messages");
		messageSource.setCacheSeconds(3600);
		return messageSource;
	}

}
