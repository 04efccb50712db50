/*
 * Builds the argument string for a Windows launcher run under Wine. directExecutableArguments
 * turns an executable path plus optional arguments into a quoted filename, preceded by a "/dir"
 * working directory when the path has one. complete prefixes the launcher path to such an argument
 * string, or to a default directory and program when none is given.
 */
package com.caltania;

import com.caltania.core.FileUtils;
import com.caltania.core.StringUtils;

abstract class WineStartCommandBuilder {
    static String directExecutableArguments(String execPath, String execArgs) {
        if (execPath == null) return "";
        String arguments, executable = execPath.trim();
        // Strips any number of surrounding quote pairs, so "\"\"C:\\a.exe\"\"" becomes C:\a.exe; a
        // lone quote stops the loop because its length is 1.
        while (executable.startsWith("\"") && executable.endsWith("\"") && executable.length() >= 2) {
            executable = executable.substring(1, executable.length() - 1).trim();
        }
        if (executable.isEmpty()) return "";

        String workingDirectory = FileUtils.getDirname(executable).trim();
        while (workingDirectory.startsWith("\"") && workingDirectory.endsWith("\"") && workingDirectory.length() >= 2) {
            workingDirectory = workingDirectory.substring(1, workingDirectory.length() - 1).trim();
        }
        String filename = FileUtils.getName(executable).trim();
        while (filename.startsWith("\"") && filename.endsWith("\"") && filename.length() >= 2) {
            filename = filename.substring(1, filename.length() - 1).trim();
        }
        // Anything after a space following the extension is treated as extra arguments
        int extIndex = filename.lastIndexOf(".");
        // Example: "game.exe -w" gives extIndex 4 and argsIndex 8, so filename becomes "game.exe"
        // and arguments becomes " -w" followed by execArgs.
        int argsIndex = extIndex != -1 ? filename.indexOf(" ", extIndex) : -1;
        if (argsIndex != -1) {
            arguments = " " + filename.substring(argsIndex + 1) + (execArgs != null ? execArgs : "");
            filename = filename.substring(0, argsIndex);
        }
        else arguments = execArgs != null ? execArgs : "";

        arguments = "\"" + filename + "\"" + arguments;
        workingDirectory = workingDirectory.replace('/', '\\');
        // Backslashed directories containing a space are wrapped in quotes, so "C:/My Game"
        // becomes "\"C:\\My Game\""; all others go through escapeDOSPath.
        String escapedWorkingDirectory = workingDirectory.contains(" ")
            ? "\"" + workingDirectory + "\""
            : StringUtils.escapeDOSPath(workingDirectory);

        // A bare filename has an empty directory, so no "/dir" prefix is added.
        return workingDirectory.isEmpty() ? arguments : "/dir " + escapedWorkingDirectory + " " + arguments;
    }

    static String complete(String commandArguments, String extraExecArgs) {
        // Null or empty arguments fall back to the default directory and program.
        String startArguments = commandArguments == null || commandArguments.isEmpty()
            ? "/dir C:\\windows \"wfm.exe\""
            : commandArguments;
        if (extraExecArgs != null && !extraExecArgs.isEmpty()) startArguments += " " + extraExecArgs;
        return "C:\\windows\\winhandler.exe " + startArguments;
    }
}
