/*
 * Provides a text entry screen of up to 8 characters for a name. On OK with non-empty text, every
 * character must be a letter-range character or a digit: valid text is sent as request 3 through
 * the controller's session, and invalid text opens menu 31. Cancel opens menu 21. Both paths
 * switch the display back to the controller.
 */
package unnamed;

import Main.Main_2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NameInputBox extends TextBox implements CommandListener {
   private static final Command okCommand = new Command(Main_2.getString(79), Command.OK, 1);
   private static final Command cancelCommand = new Command(Main_2.getString(80), Command.CANCEL, 1);
   private GameCanvas controller;

   public NameInputBox(GameCanvas gameCanvas) {
      // The box accepts at most 8 characters.
      super(Main_2.getString(81), "", 8, TextField.ANY);
      this.controller = gameCanvas;
      this.addCommand(okCommand);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(final Command command, final Displayable displayable) {
      final String typedText = this.getString();
      // OK with empty text matches neither branch, so the box stays on screen unchanged.
      if(command == okCommand && typedText.length() != 0) {
         boolean validText = true;

         // accepts characters 'A'..'z' and digits
         for(int i = 0; i < typedText.length(); ++i) {
            // One bad character marks the whole text invalid; the loop keeps running, but the
            // result is the same.
            if((typedText.charAt(i) < 65 || typedText.charAt(i) > 122) && (typedText.charAt(i) < 48 || typedText.charAt(i) > 57)) {
               validText = false;
            }
         }

         if(validText) {
            try {
               // Any exception from sending is swallowed, and the display still returns to the
               // controller below.
               this.controller.session.sendRequest(3, 0, typedText, false, true);
            } catch(Exception ex) {}
         } else {
            this.controller.gameState.showMenu(31, null);
         }
         Main_2.display.setCurrent(this.controller);
      } else if(command == cancelCommand) {
         this.controller.gameState.showMenu(21, null);
         Main_2.display.setCurrent(this.controller);
      }
   }
}
