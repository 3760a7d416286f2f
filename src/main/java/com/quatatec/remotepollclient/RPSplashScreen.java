/*
 * Shows a borderless, transparent window holding the splash image with a progress bar beneath it,
 * and hides it once the main window is ready. showSplashScreen builds a fresh scene on each call;
 * hideSplashScreen hides the stage and drops the scene.
 */
package com.quatatec.remotepollclient;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class RPSplashScreen {

	private final Stage splashScreenStage;

	public RPSplashScreen() {
		splashScreenStage = new Stage(StageStyle.TRANSPARENT);
	}

	public void showSplashScreen() {
		Scene splashScene = new Scene(getRootView(), Color.TRANSPARENT);
		splashScreenStage.setScene(splashScene);
		splashScreenStage.initStyle(StageStyle.TRANSPARENT);

		splashScreenStage.show();
	}

	public void hideSplashScreen() {
		if (splashScreenStage != null) {
			splashScreenStage.hide();
			// Clearing the scene lets the splash nodes and image be released.
			splashScreenStage.setScene(null);
		}
	}

	private Parent getRootView() {
		ImageView splashImageView = new ImageView(
				this.getClass().getResource("/images/remotepoll-splashscreen.png").toExternalForm());
		ProgressBar splashProgressBar = new ProgressBar();
		// The bar matches the image width so the two line up; the no-argument ProgressBar is
		// indeterminate.
		splashProgressBar.setPrefWidth(splashImageView.getImage().getWidth());

		VBox splashLayout = new VBox();
		splashLayout.getChildren().addAll(splashImageView, splashProgressBar);
		return splashLayout;
	}
}
