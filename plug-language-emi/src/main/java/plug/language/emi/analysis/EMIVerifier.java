/*
 * Runs the checks on an EMI runtime: LTL property verification, deadlock detection, and full
 * state-space exploration with optional graph export. For a property, the LTL text is parsed and
 * converted into a Büchi automaton. That automaton is combined with the runtime, seen as a Kripke
 * structure through the EMI plugin, and the product is searched by a Gaiser–Schwoon nested DFS,
 * either recursive or iterative. Deadlock detection and exploration use a breadth-first explorer
 * whose announcer feeds both a progress printer and a DeadlockVerifier. Results are printed to
 * standard output, and only verifyProperty also returns one.
 */
package plug.language.emi.analysis;

import emi.analysis.model.EMIFireableTransitionComposite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import plug.core.ILanguagePlugin;
import plug.core.IStateSpaceManager;
import plug.core.RuntimeDescription;
import plug.events.FiredEvent;
import plug.events.PropertyEvent;
import plug.explorer.AbstractExplorer;
import plug.explorer.BFSExplorer;
import plug.explorer.buchi.DefaultExecutionController;
import plug.explorer.buchi.nested_dfs.BA_GaiserSchwoon_Iterative;
import plug.explorer.buchi.nested_dfs.BA_GaiserSchwoon_Recursive;
import plug.language.buchi.runtime.BuchiRuntime;
import plug.language.buchikripke.runtime.KripkeBuchiProductSemantics;
import plug.language.emi.EMIPlugin;
import plug.language.emi.model.PlugRuntimeConfiguration;
import plug.language.emi.runtime.EMIRuntime;
import plug.statespace.SimpleStateSpaceManager;
import plug.verifiers.deadlock.DeadlockVerifier;
import plug.verifiers.deadlock.FinalStateDetected;
import plug.visualisation.StateSpace2DOT;
import plug.visualisation.StateSpace2MTX;
import plug.visualisation.StateSpace2TGF;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.LTL.parser.Parser;
import properties.LTL.transformations.LTL2Buchi;
import properties.PropositionalLogic.PropositionalLogicModel.DeclarationBlock;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.PropositionalLogicModel.ExpressionDeclaration;

public class EMIVerifier {

    /**
     * Paired with the runtime in RuntimeDescription; the supplier lambda always returns the
     * runtime given to the constructor, so every check works on that one object.
     */
    private ILanguagePlugin<EMIRuntime> module = new EMIPlugin();
    private EMIRuntime runtime;

    public EMIVerifier(EMIRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Parses the text as a declaration block and converts only its first declaration, which must
     * be an ExpressionDeclaration: an empty block makes next() throw NoSuchElementException, and
     * any other declaration kind fails the cast.
     */
    public BuchiDeclaration getBuchiDeclaration(String ltlFormula) {
        DeclarationBlock propertiesBlock = Parser.parseBlock(ltlFormula);
        Expression property = ((ExpressionDeclaration) propertiesBlock.getDeclarations().iterator().next()).getExpression();

        // The converter is handed a UTF-8 writer on standard output; it is left open here, since
        // closing a PrintWriter would also close System.out.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
        LTL2Buchi converter = new LTL2Buchi(writer);

        return converter.convert(property);
    }

    public boolean verifyProperty(String ltl, boolean recursive) throws Exception {

        BuchiDeclaration buchiAutomaton = getBuchiDeclaration(ltl);
        BuchiRuntime buchiRuntime = new BuchiRuntime(buchiAutomaton);
        // The runtime plays the Kripke structure; its product with the Büchi automaton is what the
        // nested search explores.
        RuntimeDescription kripke = new RuntimeDescription(this.module, () -> runtime);
        KripkeBuchiProductSemantics kbProductSemantics = new KripkeBuchiProductSemantics(kripke, buchiRuntime);
        DefaultExecutionController verifier = null;
        // Both searches take the same product semantics; only the iterative one is given a
        // state-space manager by this method.
        if(recursive) {
            verifier = new BA_GaiserSchwoon_Recursive(kbProductSemantics);
        } else {
            IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
            verifier = new BA_GaiserSchwoon_Iterative(kbProductSemantics, stateSpaceManager);
        }

        AtomicBoolean result = new AtomicBoolean(true);
        // result starts true and can only become false. For an event reporting a violation, the
        // expected value is true, so it flips to false. For a verified event, the expected value
        // is false, which matches only after a violation and then rewrites false. One violation
        // therefore decides the outcome, whatever events follow.
        verifier.getAnnouncer().when(PropertyEvent.class, (announcer, event) -> result.compareAndSet(!event.isVerified(), false));
        System.out.println("Launch verification of property: \"" + ltl + "\"");
        // The listener is registered before execute so that events raised during the search reach
        // it.
        verifier.execute();
        System.out.println("Property is " + (result.get() ? "verified" : "violated") + "\n");

        return result.get();
    }

    public void verifyFile(String filename, boolean recursive) throws Exception {
        File file = new File(filename);
        InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(streamReader);
        String readLine = null;
        int nbProperties = 0;
        int nbPropertiesVerified = 0;
        try {
            while ((readLine = reader.readLine()) != null) {
                // Only lines that are exactly empty are skipped and left uncounted; a line of
                // spaces is still handed to the LTL parser. With three formulas of which two hold,
                // the summary prints 2/3.
                if(!"".contentEquals(readLine)) {
                    nbProperties++;
                    if(verifyProperty(readLine, recursive)) {
                        nbPropertiesVerified++;
                    }
                }
            }
        } catch (Exception e) {
            // A failure on any property is rethrown, so later lines are not checked and no summary
            // is printed; finally still closes the reader and with it the file stream.
            throw e;
        } finally {
            reader.close();
        }
        System.out.println("Verification result : " + nbPropertiesVerified + "/"+nbProperties+" properties verified\n");
    }

    public void detectDeadlocks() {
        // A fresh manager per call, so repeated detections start from an empty state space.
        IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
        AbstractExplorer<PlugRuntimeConfiguration, EMIFireableTransitionComposite> explorer = new BFSExplorer<>(this.runtime, stateSpaceManager);

        long startTime = System.currentTimeMillis();
        AtomicInteger counterTime = new AtomicInteger(0);

        // Every fired transition may print a progress line; the threshold advances one 2000 ms
        // period per printed line.
        explorer.getAnnouncer().when(FiredEvent.class,
                (ann, ev) -> displayStateSpaceExplorationProgress(stateSpaceManager, startTime, counterTime, 2000));


        // The verifier is built on the explorer's announcer before execute, so it observes the
        // whole exploration and reports final states through its own announcer.
        DeadlockVerifier deadlockVerifier = new DeadlockVerifier(explorer.getAnnouncer());

        AtomicBoolean deadLockFree = new AtomicBoolean(true);
        AtomicInteger nbDeadlocks = new AtomicInteger(0);
        // Every FinalStateDetected event counts as one deadlock, so the printed number is the
        // number of such events during the run.
        deadlockVerifier.announcer.when(
                FinalStateDetected.class,
                (ann, ev) -> {
                    deadLockFree.set(false);
                    nbDeadlocks.incrementAndGet();
                });

        System.out.println("Launch deadlock detection.");
        explorer.execute();
        System.out.println("Detection result: " + nbDeadlocks.get() + " deadlocks detected.\n");

    }

    public void exploreStateSpace(boolean deadlockDetection, boolean exportStateSpace) {
        IStateSpaceManager<PlugRuntimeConfiguration, EMIFireableTransitionComposite> stateSpaceManager = new SimpleStateSpaceManager();
        // Both storage modes are switched on before exploring; the counts printed below and the
        // export at the end read this same manager.
        stateSpaceManager.fullConfigurationStorage();
        stateSpaceManager.fullTransitionStorage();

        AbstractExplorer<PlugRuntimeConfiguration, EMIFireableTransitionComposite> explorer = new BFSExplorer<>(this.runtime, stateSpaceManager);

        long startTime = System.currentTimeMillis();
        AtomicInteger counterTime = new AtomicInteger(0);

        explorer.getAnnouncer().when(FiredEvent.class,
                (ann, ev) -> displayStateSpaceExplorationProgress(stateSpaceManager, startTime, counterTime, 2000));

        AtomicBoolean deadLockFree = new AtomicBoolean(true);
        AtomicInteger nbDeadlocks = new AtomicInteger(0);
        // The verifier is attached whatever the flags are; only the counting listener depends on
        // deadlockDetection, so with it false nothing is counted or printed.
        DeadlockVerifier deadlockVerifier = new DeadlockVerifier(explorer.getAnnouncer());
        if(deadlockDetection) {
            deadlockVerifier.announcer.when(
                    FinalStateDetected.class,
                    (ann, ev) -> {
                        deadLockFree.set(false);
                        nbDeadlocks.incrementAndGet();
                    });
        }

        System.out.println("Launch state-space exploration");
        // The timing brackets execute alone, leaving out the setup above and the export after it.
        long timeStart = System.currentTimeMillis();
        explorer.execute();
        long timeEnd = System.currentTimeMillis();
        System.out.println("Exploration result : " + stateSpaceManager.size() +
                " configurations and " + stateSpaceManager.transitionCount() + " transitions");
        System.out.println("Exploration duration = " + (timeEnd - timeStart) + "ms\n");

        if(deadlockDetection) {
            System.out.println("Detection result: " + nbDeadlocks.get() + " deadlocks detected.\n");
        }
        if(exportStateSpace)
            exportStateSpaceGraph("state_space", stateSpaceManager);

    }

    /**
     * Writes the manager's graph view in three formats under one base name: with name run, the
     * files are run.tgf, run.mtx and run.gv.
     */
    public void exportStateSpaceGraph(String name, IStateSpaceManager<PlugRuntimeConfiguration,
            EMIFireableTransitionComposite> stateSpaceManager) {
        System.out.println("Print files used for state-space visualization");
        StateSpace2TGF.toTGF(stateSpaceManager.getGraphView(), true, name + ".tgf");
        StateSpace2MTX.toMTX(stateSpaceManager.getGraphView(), name + ".mtx");
        StateSpace2DOT.toDOT(stateSpaceManager.getGraphView(), true, name + ".gv");
    }

    /**
     * Prints a progress line once the time since startTime exceeds period times the number of
     * lines already printed, which counterTime holds.
     */
    public void displayStateSpaceExplorationProgress(IStateSpaceManager<PlugRuntimeConfiguration,
            EMIFireableTransitionComposite> stateSpaceManager,
                                                     long startTime, AtomicInteger counterTime, long period) {
        // With period 2000, the first line comes on the first event after any time has passed and
        // is labelled t=2000ms; the next comes after 2000 ms and is labelled t=4000ms. The label
        // is counter times period, not the measured time. If one event arrives after several
        // periods, only one line is printed and the threshold moves up by one period.
        if (System.currentTimeMillis() - startTime > (period * counterTime.get())) {
            int counter = counterTime.incrementAndGet();
            Runtime rt = Runtime.getRuntime();
            // Heap in use is total minus free memory, truncated to whole mebibytes by integer
            // division.
            long usedMB = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;

            System.out.println("[t=" + counter * period + "ms]["+ usedMB + "MB]" +
                    " nb configurations: " + stateSpaceManager.size() + "\t" +
                    "nb transitions:" + stateSpaceManager.transitionCount());
        }
    }

}
