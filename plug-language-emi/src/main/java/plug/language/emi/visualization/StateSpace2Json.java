/*
 * Exports a state space as a directory of files: one JSON file per vertex, plus a
 * transitions.graph edge list. Vertices are written first, in parallel. Each vertex gets an
 * integer id from the shared idMap through getID, and the client's translation of its
 * configuration becomes the content of node_<id>.json. The edges are then written sequentially as
 * "source target" lines, using the same ids, so matching edge lines to node files relies on that
 * single shared map.
 */
package plug.language.emi.visualization;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plug.core.IFiredTransition;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.statespace.IGraphAccess;

/**
 * Export a state space to graph form (json)
 */
public final class StateSpace2Json {
    // utility class
    private StateSpace2Json() {
    }

    /**
     * @param graphView
     *          the state space to be exported
     * @param client
     *          an EMI client in order to get a JSON file
     * @param dirname
     *          the directory to add files
     * @throws IOException failed to export the state space
     * @throws EMIException unable to export a configuration to JSON
     */
    public static void toJson(IGraphAccess<PlugRuntimeConfiguration, EMIFireableTransitionComposite> graphView,
                              EMISynchronousClient client,
                              String dirname) throws IOException, EMIException {
        // Ids start at 1 because id 0 is the pseudo-source of the initial-vertex edges below.
        final Map<PlugRuntimeConfiguration, Integer> idMap = new HashMap<>();
        File directory = new File(dirname);
        // mkdir returns false when the directory already exists, so export carries on after the
        // message rather than stopping.
        boolean directoryCreated = directory.mkdir();

        if (! directoryCreated ) {
            System.err.println("Directory \"" + dirname + "\" can not be created" );
        }

        // write vertices in parallel
        final List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
        graphView.getVertices().parallelStream().forEach(v -> {
            try {
                writeNode(v, dirname, idMap, client);
            } catch (EMIException | IOException ex) {
                // A failure on one vertex is printed, the other vertices are still written, and
                // toJson throws the first failure once the transitions are written.
                ex.printStackTrace();
                failures.add(ex);
            }
        });

        // write the transitions
        OutputStreamWriter streamWriter =
            new OutputStreamWriter(new FileOutputStream(dirname + "/transitions.graph"), StandardCharsets.UTF_8);
        Writer transitionWriter = new BufferedWriter(streamWriter);

        try {
            // initial vertices
            for (PlugRuntimeConfiguration initialVertex : graphView.getInitialVertices()) {
                final int targetID = getID(initialVertex, idMap);
                // An initial vertex with id 5 gives the line "0 5".
                transitionWriter.write("0 " + targetID + "\n");
            }
            // transitions
            for (PlugRuntimeConfiguration source : graphView.getVertices()) {
                int sourceId = getID(source, idMap);
                for (IFiredTransition<PlugRuntimeConfiguration, EMIFireableTransitionComposite> t : graphView.getOutgoingEdges(source)) {
                    for (PlugRuntimeConfiguration target : t.getTargets()) {
                        // A target not yet seen during vertex writing gets a fresh id here, with
                        // no node file behind it.
                        transitionWriter.write(sourceId + " " + getID(target, idMap) + "\n");
                    }
                }
            }
        } catch (IOException e) {
            throw e ;
        } finally {
            // Closing in finally flushes the buffered edges and releases the file even when a
            // write fails.
            transitionWriter.close();
        }
        if (!failures.isEmpty() && failures.get(0) instanceof EMIException) {
            throw (EMIException) failures.get(0);
        } else if (!failures.isEmpty()) {
            throw (IOException) failures.get(0);
        }
    }

    // compute ID of a node in the state space (for json export); synchronized since nodes are written in parallel
    private static synchronized int getID(PlugRuntimeConfiguration vertex, Map<PlugRuntimeConfiguration, Integer> idMap){
        // The method is static synchronized, so all threads lock the class, which keeps the plain
        // HashMap consistent and ids unique. For an empty map, the first new vertex gets 0+1 = 1
        // and the next gets 2. A repeated vertex returns its stored id.
        Integer id = idMap.get(vertex);
        if (id == null){
            id = idMap.size()+1 ;
            idMap.put(vertex,id);
        }
        return id;
    }

    // each node is exported individually (within directory named by dirname)
    private static void writeNode(PlugRuntimeConfiguration node, String dirname, Map<PlugRuntimeConfiguration, Integer> idMap, EMISynchronousClient client)  throws IOException, EMIException {
        int id = getID(node, idMap);
        // The file name uses the same id that the edge lines refer to.
        OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(dirname + "/node_"+id+".json"), StandardCharsets.UTF_8);
        Writer vertexWriter = new BufferedWriter(streamWriter);

        try {
            // get representation of the node's configuration as JSon: one request at a time on the client,
            // whose answers would otherwise reach the wrong thread
            String content;
            synchronized (client) {
                content = client.getTranslation(node.getEMIConfiguration());
            }

            vertexWriter.write(content);
        } catch (IOException | EMIException e) {
            throw e;
        } finally {
            // The writer is closed even when translation fails, so no file handle stays open.
            vertexWriter.close();
        }
    }
 }
