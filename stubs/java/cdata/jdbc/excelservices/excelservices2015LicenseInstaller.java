package cdata.jdbc.excelservices;

import ZalriVia.LicenseKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the licence installer (see README). It asks its questions and reads the answers,
 * then refuses the key: the licence service it stands in for accepts none.
 */
public class excelservices2015LicenseInstaller {

    private BufferedReader responses;

    public void setResponseReader(Reader reader) {
        responses = new BufferedReader(reader);
    }

    public void install() throws Exception {
        System.out.println("Node id of this machine: " + LicenseKeys.LIC_GETNODEID());
        ask("Name: ");
        ask("Email: ");
        String key = ask("Product key: ");
        if (key.length() == 0) {
            throw new Exception("No product key was given.");
        }
        throw new Exception("The product key " + key + " is not valid.");
    }

    private String ask(String question) throws IOException {
        System.out.print(question);
        System.out.flush();
        String answer = responses.readLine();
        return answer == null ? "" : answer.trim();
    }
}
