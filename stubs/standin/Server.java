/*
 * Stand-in for the streaming server (an outside program) that loads the adapters: it does the
 * server's part and no more. It reads an adapter's params file, creates the adapter class by name,
 * calls init(params, configDir) and, for a data adapter, setListener with a listener that prints
 * each event; then it reads one command a line from stdin ("<method> <arg> ..."), calls the
 * adapter method of that name and prints the result or the exception ("quoted words" make one
 * argument; a Map argument, written as {}, is a new map).
 * Usage: Server <adapter class> <params file>
 */
package standin;

import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.TableInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    private static Map lastHeaders = new HashMap();

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        File paramsFile = new File(args[1]).getAbsoluteFile();
        try (FileReader reader = new FileReader(paramsFile)) {
            props.load(reader);
        }
        Map<String, String> params = new HashMap<>();
        props.stringPropertyNames().forEach(key -> params.put(key, props.getProperty(key)));

        Object adapter = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println("init...");
        if (!call(adapter, "init", new Object[] { params, paramsFile.getParentFile() })) {
            System.exit(1);
        }
        if (adapter instanceof SmartDataProvider) {
            ((SmartDataProvider) adapter).setListener(new PrintingListener());
        }
        System.out.println("ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // words, or "quoted words"
            List<String> wordList = new ArrayList<>();
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (matcher.find()) {
                wordList.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            if (wordList.isEmpty()) {
                continue;
            }
            String[] words = wordList.toArray(new String[0]);
            Method method = null;
            for (Method m : adapter.getClass().getMethods()) {
                if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
                    method = m;
                }
            }
            if (method == null) {
                System.out.println("no method " + words[0] + " with " + (words.length - 1) + " arguments");
                continue;
            }
            Object[] callArgs = new Object[words.length - 1];
            for (int i = 0; i < callArgs.length; i++) {
                callArgs[i] = convert(words[i + 1], method.getParameterTypes()[i], method.getName());
            }
            call(adapter, method.getName(), callArgs);
        }
        System.exit(0);
    }

    /**
     * A Map is a new one: the http headers of notifyUser, or a client context that carries the
     * last headers; a table list is "group/schema/MODE,..."; "null" is null.
     */
    private static Object convert(String word, Class<?> type, String methodName) throws Exception {
        if (word.equals("null")) {
            return null;
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == Mode.class) {
            return Mode.class.getField(word).get(null);
        } else if (type == Map.class) {
            if (methodName.equals("notifyUser")) {
                lastHeaders = new HashMap();
                return lastHeaders;
            }
            Map context = new HashMap();
            context.put("HTTP_HEADERS", lastHeaders);
            return context;
        } else if (type == TableInfo[].class) {
            String[] specs = word.split(",");
            TableInfo[] tables = new TableInfo[specs.length];
            for (int i = 0; i < specs.length; i++) {
                String[] parts = specs[i].split("/");
                tables[i] = new TableInfo(i + 1, (Mode) Mode.class.getField(parts[2]).get(null), parts[0], parts[1], 1, 0, null);
            }
            return tables;
        }
        return word;
    }

    private static boolean call(Object adapter, String name, Object[] args) {
        try {
            for (Method m : adapter.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Object result = m.invoke(adapter, args);
                    if (m.getReturnType() == void.class) {
                        System.out.println(name + ": done");
                    } else if (result instanceof Object[]) {
                        System.out.println(name + ": " + Arrays.toString((Object[]) result));
                    } else {
                        System.out.println(name + ": " + result);
                    }
                    return true;
                }
            }
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            String credits = t instanceof CreditsException
                    ? " (code " + ((CreditsException) t).getClientErrorCode() + ", client message: " + ((CreditsException) t).getClientErrorMsg() + ")" : "";
            System.out.println(name + " threw " + t.getClass().getSimpleName() + ": " + t.getMessage() + credits);
        } catch (IllegalAccessException e) {
            System.out.println(name + " failed: " + e);
        }
        return false;
    }

    private static class PrintingListener implements ItemEventListener {
        public void update(String itemName, ItemEvent event, boolean isSnapshot) {
            System.out.println("update " + itemName + (isSnapshot ? " (snapshot)" : ""));
        }
        public void update(String itemName, OldItemEvent event, boolean isSnapshot) {
            System.out.println("update " + itemName + (isSnapshot ? " (snapshot)" : ""));
        }
        public void update(String itemName, Map event, boolean isSnapshot) {
            System.out.println("update " + itemName + " " + event + (isSnapshot ? " (snapshot)" : ""));
        }
        public void update(String itemName, IndexedItemEvent event, boolean isSnapshot) {
            System.out.println("update " + itemName + (isSnapshot ? " (snapshot)" : ""));
        }
        public void smartUpdate(Object handle, ItemEvent event, boolean isSnapshot) {
            Map fields = new HashMap();
            event.getNames().forEachRemaining(name -> fields.put(name, event.getValue((String) name)));
            smartUpdate(handle, fields, isSnapshot);
        }
        public void smartUpdate(Object handle, OldItemEvent event, boolean isSnapshot) {
            System.out.println("update " + handle + (isSnapshot ? " (snapshot)" : ""));
        }
        public void smartUpdate(Object handle, Map event, boolean isSnapshot) {
            System.out.println("update " + handle + " " + event + (isSnapshot ? " (snapshot)" : ""));
        }
        public void smartUpdate(Object handle, IndexedItemEvent event, boolean isSnapshot) {
            System.out.println("update " + handle + (isSnapshot ? " (snapshot)" : ""));
        }
        public void endOfSnapshot(String itemName) {
            System.out.println("end of snapshot " + itemName);
        }
        public void smartEndOfSnapshot(Object handle) {
            System.out.println("end of snapshot " + handle);
        }
        public void smartClearSnapshot(Object handle) {
            System.out.println("clear snapshot " + handle);
        }
        public void failure(Throwable e) {
            System.out.println("failure " + e);
        }
    }
}
