/*
 * Reads the example XEF file and checks what the reader builds: container name and signature, each
 * program's task, section and language, variables, unsupported variables and function block pins.
 * The same container is then fed to the tree model in both logical and functional mode, and each
 * tree is compared as indented text. read() is called again for every model, so each test starts
 * from a freshly parsed container.
 */
package com.zentevo.services.plc.plcprograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.services.plc.plcprograms.builder.PlcProgramReaderInterface;
import com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader;
import com.zentevo.services.plc.plcprograms.ui.table.VariablesTableModel;
import com.zentevo.services.plc.plcprograms.ui.tree.ChartProgramTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTreeModel;
import com.zentevo.services.plc.plcprograms.ui.tree.SFCProgramTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.SubPlcProgramTreeNode;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

/**
 * The example XEF file through the reader and the tree models, as the viewer's panel joins them.
 */
class XefViewerModelTest
{
    static PlcProgramContainer read() throws Exception
    {
        PlcProgramReaderInterface reader = new XefPlcProgramReader();
        reader.setFilePath("examples/demo.xef");
        return reader.getPlcProgramContainer(null);
    }

    /**
     * Depth-first, node before children, one more space of indent per level and a newline after
     * every node; that trailing newline is why the expected strings end with an empty element.
     */
    static String dump(TreeNode node, String indent)
    {
        StringBuilder s = new StringBuilder(indent).append(node).append('\n');
        for (int i = 0; i < node.getChildCount(); i++) s.append(dump(node.getChildAt(i), indent + " "));
        return s.toString();
    }

    /**
     * reload must run before getRoot has children; the returned node is the root's first child,
     * the file node named after the container.
     */
    static TreeNode tree(PlcProgramContainer ctnr, boolean functional)
    {
        PlcProgramTreeModel model = new PlcProgramTreeModel(ctnr, functional);
        model.reload();
        return ((TreeNode) model.getRoot()).getChildAt(0);
    }

    @Test
    void readsProgramsVariablesAndFunctionBlocks() throws Exception
    {
        PlcProgramContainer ctnr = read();
        assertEquals("demo", ctnr.getName());
        assertEquals("DEMO-0001", ctnr.getSignature());
        Map<String, String> programs = new HashMap<>();
        PlcProgram dosing = null;
        for (Object o : ctnr.getPlcPrograms()) {
            PlcProgram p = (PlcProgram) o;
            // Each entry is task id, section and language joined by slashes, e.g. Conveyor gives
            // MAST/section/LDSource.
            programs.put(p.getName(), p.getTask().getId() + "/" + p.getSection() + "/" + p.getLanguage());
            if (p.getName().equals("Dosing")) dosing = p;
        }
        // Ten programs: the nine checked below plus Dosing, which is checked separately.
        assertEquals(10, programs.size());
        assertEquals("MAST/section/LDSource", programs.get("Conveyor"));
        assertEquals("MAST/section/LDSource", programs.get("Legacy"));
        assertEquals("MAST/section/FBDSource", programs.get("Mixer"));
        assertEquals("MAST/section/chartSource", programs.get("Filling"));
        assertEquals("MAST/section/ILSource", programs.get("Counter"));
        assertEquals("MAST/SR/STSource", programs.get("SR_Reset"));
        assertEquals("FAST/section/STSource", programs.get("FastCheck"));
        assertEquals("Events/Timer/STSource", programs.get("Tick"));
        assertEquals("Events/Evt/ILSource", programs.get("IO_Evt1"));

        assertTrue(dosing.isST() && dosing.getSourceText().contains("Dose := Dose + 1;"));
        assertEquals("Running", dosing.getVariableConditionName());
        // The variable named by the ST program's condition appears in the static set returned by
        // Variable.getTreeVariables.
        assertTrue(Variable.getTreeVariables().contains(ctnr.getVariables().getVariable("Running")));
        assertEquals("[%MW10]", dosing.getItems().toString());

        Variable start = ctnr.getVariables().getVariable("start");
        // Type, address and comment joined with spaces, so a comment containing spaces still
        // compares as one string.
        assertEquals("EBOOL %M1 start button", start.getType() + " " + start.getAddress() + " " + start.getComment());
        assertEquals(12, ctnr.getVariables().size());
        assertEquals("Timer1", ((Variable) ctnr.getUnsupportedVariables().get(0)).getName());
        VariablesTableModel table = new VariablesTableModel(ctnr.getPlcPrefix(), ctnr.getVariables(), ctnr.getUnsupportedVariables());
        // 12 supported variables plus the single unsupported one, Timer1, give 13 rows.
        assertEquals(13, table.getRowCount());
        assertEquals("Located(1)", table.getValueAt(0, 4));

        FunctionBlockInstance ton = (FunctionBlockInstance) ctnr.getFunctionBlocks().get("TON");
        // Pins are keyed by number starting at 1, inputs and outputs kept in separate maps.
        assertEquals("{1=TON.IN, 2=TON.PT}", ton.getInputs().toString());
        assertEquals("{1=TON.Q, 2=TON.ET}", ton.getOutputs().toString());
        FunctionBlockInstance dose = (FunctionBlockInstance) ctnr.getFunctionBlocks().get("Dose_FB");
        // In/out pin 2 of Dose_FB is typed DINT.
        assertEquals("DINT", ((Variable) dose.getInOuts().get(2)).getType());
    }

    @Test
    void logicalTreeHasTasksEventsSectionsAndSfcParts() throws Exception
    {
        TreeNode file = tree(read(), false);
        assertEquals(String.join("\n", "demo", " Task", "  MAST", "   section", "    Conveyor", "    Legacy", "    Mixer",
                "    Filling", "     Filling", "     Actions", "      Fill_Action", "      Drain_Action", "     Transitions",
                "      T_Full", "    Dosing", "    Counter", "   SR", "    SR_Reset", "  FAST", "   section", "    FastCheck",
                "   SR", " Events", "  Timer", "   Tick", "  Evt", "   IO_Evt1", ""), dump(file, ""));
        // Path file, Task, MAST, section, then index 3: Conveyor 0, Legacy 1, Mixer 2, Filling 3.
        TreeNode sfc = file.getChildAt(0).getChildAt(0).getChildAt(0).getChildAt(3);
        assertTrue(sfc instanceof SFCProgramTreeNode);
        // Under the SFC node the chart is child 0, Actions child 1 and Transitions child 2, each
        // action and transition holding an ST program.
        assertTrue(((ChartProgramTreeNode) sfc.getChildAt(0)).getPlcProgram().isSFC());
        assertTrue(((SubPlcProgramTreeNode) sfc.getChildAt(1).getChildAt(0)).getPlcProgram().isST());
        assertTrue(((SubPlcProgramTreeNode) sfc.getChildAt(2).getChildAt(0)).getPlcProgram().isST());
    }

    @Test
    void functionalTreeHasProgramsUnderTheirModules() throws Exception
    {
        // Only programs assigned to a module appear: Counter, SR_Reset, Tick and IO_Evt1 are
        // absent, and FastCheck sits directly under Plant.
        assertEquals(String.join("\n", "demo", " Station", "  Plant", "   Transport", "    Conveyor", "    Legacy",
                "   Process", "    Mixer", "    Filling", "     Filling", "     Actions", "      Fill_Action",
                "      Drain_Action", "     Transitions", "      T_Full", "    Dosing", "   FastCheck", ""),
                dump(tree(read(), true), ""));
    }

    @Test
    void missingFileIsNotFound()
    {
        // The missing file is reported by setFilePath itself, before any container is read.
        assertThrows(FileNotFoundException.class, () -> new XefPlcProgramReader().setFilePath("examples/missing.xef"));
    }
}
