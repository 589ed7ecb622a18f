/*
 * Encodes atom messages as big-endian byte arrays. An atom list is a four-byte count followed, for
 * each atom, by its 16-byte id, one priority byte, a four-byte length and the bytes of the string
 * code, and deserialize reads the same layout back. Load messages put a four-byte bank before an
 * atom id or raw code. Evaluation requests hold one four-byte bank per entry, and results come
 * back as one byte per atom, where nonzero means true.
 */
package emi.analysis.protocol;

import emi.analysis.model.EMIAtom;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class EMIProtocolAtoms
{
	public static final int SIZEOF_ATOMS_NUMBERS = 4;
	public static final int SIZEOF_ATOM_LENGTH = 4;
	public static final int SIZEOF_ATOM_BANK = 4;

	private EMIProtocolAtoms()
	{
	}
	
	/**
	 * size must be the exact total, which the caller computes. Too small throws
	 * BufferOverflowException, and too large leaves zero bytes at the end. Example: a single atom
	 * "ab" needs 4 + 16 + 1 + 4 + 2 = 27.
	 */
	public static byte[] serialize(EMIAtom[] atoms, int size)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		byteBuffer.putInt(atoms.length);
		for (int i = 0; i < atoms.length; i++)
		{
			serialize(byteBuffer, atoms[i]);
		}
		return byteBuffer.array();
	}

	private static void serialize(ByteBuffer byteBuffer, EMIAtom atom)
	{
		byteBuffer.put(atom.getId());
		byteBuffer.put(atom.getPriority());
		byteBuffer.putInt(atom.length());
		byteBuffer.put(atom.getStringCode().getBytes());
	}

	public static ArrayList<EMIAtom> deserialize(byte[] data)
	{
		ArrayList<EMIAtom> atoms = new ArrayList<EMIAtom>();
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		int nbAtoms = byteBuffer.getInt();
		for (int i = 0; i < nbAtoms; i++)
		{
			// Atoms are read one after another from the same buffer, so each call starts where the
			// previous one stopped.
			EMIAtom atom = deserializeAtom(byteBuffer);
			atoms.add(atom);
		}
		return atoms;
	}
	
	private static EMIAtom deserializeAtom(ByteBuffer byteBuffer)
	{
		byte[] id = new byte[EMIAtom.SIZEOF_ATOM_ID];
		byteBuffer.get(id, 0, EMIAtom.SIZEOF_ATOM_ID);
		byte priority = byteBuffer.get();
		int length = byteBuffer.getInt();
		// A negative or too-large length is rejected before allocation, so corrupt data fails with
		// BufferUnderflowException and no huge array is created.
		if (length < 0 || length > byteBuffer.remaining())
		{
			throw new BufferUnderflowException();
		}
		byte[] stringCode = new byte[length];
		byteBuffer.get(stringCode, 0, length);
		return new EMIAtom(id, new String(stringCode), priority);
	}

	public static byte[] serializeLoad(int bank, EMIAtom atom)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(SIZEOF_ATOM_BANK + EMIAtom.SIZEOF_ATOM_ID);
		byteBuffer.putInt(bank);
		byteBuffer.put(atom.getId());
		return byteBuffer.array();
	}

	public static byte[] serializeLoad(int bank, byte[] binaryCode)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(SIZEOF_ATOM_BANK + binaryCode.length);
		byteBuffer.putInt(bank);
		byteBuffer.put(binaryCode);
		return byteBuffer.array();
	}

	// atomsToEvaluate are checked only for their bank values
	public static byte[] serializeAtomsToEvaluate(ArrayList<? extends AtomBankable> atomsToEvaluate)
	{
		// Example: three atoms with banks 0, 1 and 2 give 12 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(atomsToEvaluate.size() * SIZEOF_ATOM_BANK);
		for (AtomBankable atom : atomsToEvaluate)
		{
			byteBuffer.putInt(atom.getBank());
		}
		return byteBuffer.array();
	}

	public static boolean[] deserializeEvaluationResults(byte[] data) throws IOException
	{
		// One entry per received byte, so the result's length comes from data and not from how
		// many atoms were sent.
		boolean[] atomEvaluations = new boolean[data.length];
		for (int i = 0; i < data.length; i++)
		{
			atomEvaluations[i] = data[i] != 0;
		}
		return atomEvaluations;
	}

	/**
	 * Anything that exposes a bank number can be serialized for evaluation.
	 */
	public interface AtomBankable
	{
		public int getBank();
	}
}
