/*
 * Standalone driver that runs one purchase through EftPosLib using the same property names the
 * Forms bean forwards. It sets up logging and creates the terminal connection, then applies
 * terminal parameters, creates a PURCHASE transaction with an amount and starts it. It polls
 * status every 500 ms until the terminal leaves TRANSACTION_PENDING, then prints response fields
 * and destroys the terminal. After each call it reads ERROR, which comes back as "CODE|message".
 */
package hr.selsano.forms.eftpos;

import hr.taltalix.eftpos.EftPos;

import java.util.logging.Logger;

public class Main implements Runnable {
   
    public static native String nativeGetVersion();


    public void run() {
			
			Logger.getLogger(EftPos.class.getName());
			EftPosLib lib = new EftPosLib();
			
			// The logging value uses the "name|level|keep" layout that EftPosBean.init builds from
			// applet parameters.
			lib.setProperty("EFTPOS_LOGGING", "ERSTE|FINER|60");
			
			// The whole terminal configuration is passed as one '|'-separated string.
			lib.setProperty("EFTPOS_CREATE", "ERSTE|SERIAL|COM3|9600|N|8|1");
			// The ERROR reply is split on '|'. When the code is not OK, error[1] is read, so a
			// message part is assumed to follow.
			String[] error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}

			// Parameters are "NAME|value" pairs applied one at a time, each followed by its own
			// ERROR check.
			lib.setProperty("EFTPOS_PARAMETER", "ISO CURRENCY CODE|978");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			lib.setProperty("EFTPOS_PARAMETER", "WAIT BEFORE SEND|20");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}

			lib.setProperty("TRANSACTION_CREATE", "PURCHASE");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			// The amount is passed as text, here with a comma as the decimal separator.
			lib.setProperty("TRANSACTION_PARAMETER", "AMOUNT|10,5");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			lib.setProperty("EFTPOS_PARAMETER", "POS TIME_OUT|120");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			lib.setProperty("EFTPOS_PARAMETER", "WAIT BEFORE CLOSE|2000");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			// Responses are queried in two steps: set TRANSACTION_RESPONSE to a field name, then
			// get TRANSACTION_RESPONSE to read that field's value.
			lib.setProperty("TRANSACTION_RESPONSE", "TRANSACTION ID");
			System.out.println(lib.getProperty("TRANSACTION_RESPONSE"));
			
			// Starting does not wait for the result; completion is detected by the polling loop
			// below.
			lib.setProperty("TRANSACTION_START", "");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}

			while (true) {

				try {
					// Polling runs at 500 ms intervals. An interrupt ends the loop without reading
					// any responses.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					break;
				}

				// Setting TRANSACTION_STATUS refreshes the status. ERROR then says whether the
				// query itself worked, and a get of TRANSACTION_STATUS returns "STATE" or
				// "STATE|detail".
				lib.setProperty("TRANSACTION_STATUS", "");
				error = lib.getProperty("ERROR").split("\\|");
				if (!error[0].equalsIgnoreCase("OK")) {
					System.out.println(error[0] + ": " + error[1]);
				}
				else {
					String[] retVal = lib.getProperty("TRANSACTION_STATUS").split("\\|");
					
					System.out.println(retVal[0]);

					// While pending, the loop continues. Any other state is final: it is printed,
					// the amounts are read, and the break below ends polling.
					if (retVal[0].equalsIgnoreCase("TRANSACTION_PENDING")) {
						continue;
					}

					if (retVal.length > 1) {
						System.out.println(retVal[0] + ": " + retVal[1]);
					}

					lib.setProperty("TRANSACTION_RESPONSE", "RequestedAmount");
					System.out.println("RequestedAmount = " + lib.getProperty("TRANSACTION_RESPONSE"));

					lib.setProperty("TRANSACTION_RESPONSE", "AuthorizedAmount");
					System.out.println("AuthorizedAmount = " + lib.getProperty("TRANSACTION_RESPONSE"));
				}
				// Reached after a failed status query or a final state, so the loop makes at most
				// one non-pending pass.
				break;
			}
			lib.setProperty("TRANSACTION_STATUS", "");
			
			// The terminal is destroyed only after polling ends, and the result is checked through
			// ERROR as before.
			lib.setProperty("EFTPOS_DESTROY", "");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}

			lib.setProperty("EFTPOS_DESTROY", "");
			error = lib.getProperty("ERROR").split("\\|");
			if (!error[0].equalsIgnoreCase("OK")) {
				System.out.println(error[0] + ": " + error[1]);
			}
			
			lib = null;
    }

    /**
     * Runs the sequence synchronously on the main thread, even though Main implements Runnable.
     */
    public static void main(String[] arg) {

        Main mainClass = new Main();
        mainClass.run();
    }
}
