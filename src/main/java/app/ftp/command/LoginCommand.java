/*
 * Argument-free command object identified by the name Login.
 */
package app.ftp.command;

public class LoginCommand extends FtpCommand {

    public static String NAME = "Login";

    public LoginCommand() {
        super(NAME);
    }

}
