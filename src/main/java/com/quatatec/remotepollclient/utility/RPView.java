/*
 * Loads an FXML layout into a JavaFX node tree whose controllers are fetched from the Spring
 * context, then applies stylesheets and records that loading finished. Because the bean is
 * prototype-scoped, each injection point gets its own instance, so getView and loadedView report
 * only that instance's last loadView call.
 */
package com.quatatec.remotepollclient.utility;

import com.quatatec.remotepollclient.RemotePollClientApplication;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(scopeName = "prototype")
public class RPView {
    
    private Parent view;
    private FXMLLoader fxmlLoader;
    private boolean loadedView;
    
    /**
     * The css list must be non-null because isEmpty is called on it, and an empty list adds only
     * the global sheet.
     */
    public void loadView(final String fxmlPath, final List<String> css) throws Exception {
        fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(ResourceBundle.getBundle("i18n/messages"));
        fxmlLoader.setLocation(getClass().getResource(fxmlPath));
        ConfigurableApplicationContext springContext = RemotePollClientApplication.getSpringContext();
        // Fails fast with a NullPointerException if the application has not yet stored its Spring
        // context.
        Objects.requireNonNull(springContext);
        // Controllers are created as Spring beans
        fxmlLoader.setControllerFactory(type -> springContext.getBean(type));
        view = fxmlLoader.load();
        // The global sheet goes first, so per-view sheets added after it can override its rules.
        view.getStylesheets().addAll("/css/global.css");
        if (!css.isEmpty()) {
	        view.getStylesheets().addAll(css);
        }
        // Set only after loading and styling complete, so a thrown exception leaves the flag
        // unchanged.
        loadedView = true;
    }
    
    public Parent getView() {
        return view;
    }
    
    public boolean loadedView() {
    	return loadedView;
    }
}
