/*
 * Unpacks bzip2 block data from a byte array into a caller's output array. decompress builds a
 * fresh DecoderState and hands it to decodeBlock. For each block, decodeBlock pulls bits through
 * readBits, builds Huffman tables with makeSymbolMap and createHuffmanTable, and undoes the
 * move-to-front and RUNA/RUNB coding into the shared DecoderState.bwtVector. It then links that
 * vector for the inverse BWT and calls decodeRunLength, which follows the links and expands byte
 * runs into outBuf. The bit position, counters and run state all pass between the methods through
 * fields of the one DecoderState.
 */
package app.bzip2;

public abstract class Bzip2Decoder {

    // Undoes the final run-length stage while walking the inverse BWT vector into the output buffer.
    private static void decodeRunLength(DecoderState s) {
        // Every state field is copied into a local here and written back at the end, so
        // decodeBlock can see from the saved blockPos and runCount whether the whole block was
        // emitted.
        byte runByte = s.runByte;
        int runCount = s.runCount;
        int blockPos = s.blockPos;
        int prevByte = s.prevByte;
        int[] tt = DecoderState.bwtVector;
        int tPos = s.tPos;
        byte[] outBuf = s.outBuf;
        int outPos = s.outPos;
        // outStart keeps the space available on entry, so the number of bytes written is outStart
        // - outLeft when the loop exits.
        int outStart = s.outRemaining;
        // blockPos counts steps taken along the link vector, including the one decodeBlock already
        // took. The step that lands on blockLength + 1 only flushes the byte held in prevByte, so
        // reaching blockEnd means the block is finished.
        int blockEnd = s.blockLength + 1;
        int outLeft = outStart;
        label1:
        while (true) {
            label2:
            {
                int advancePending;
                // A positive runCount means runByte still has that many copies to write. The last
                // copy is written but its outPos/outLeft advance is deferred through
                // advancePending.
                if (runCount > 0) {
                    while (true) {
                        // When output space runs out mid-run, the loop stops with runCount still
                        // holding the copies not yet written.
                        if (outLeft == 0)
                            break label1;

                        if (runCount == 1) {
                            if (outLeft == 0)
                                break label2;
                            outBuf[outPos] = runByte;
                            advancePending = 1;
                            break;
                        }

                        outBuf[outPos] = runByte;
                        --runCount;
                        ++outPos;
                        --outLeft;
                    }
                } else {
                    advancePending = 0;
                }

                label4:
                while (true) {
                    // This completes the deferred advance for the byte just stored at outPos.
                    if (advancePending != 0) {
                        ++outPos;
                        --outLeft;
                        advancePending = 0;
                        continue;
                    }

                    runCount = 1;
                    while (true) {
                        // A runCount of 0 here means the previous step found two equal bytes in a
                        // row, so up to two more are fetched to test for a run of four.
                        if (runCount == 0) {
                            // a repeated byte was seen: look ahead for a run of four
                            int nextTT = tt[tPos];
                            byte byteVal = (byte) (nextTT & 255);
                            tPos = nextTT >> 8;
                            int nextPos = blockPos + 1;
                            runCount = 2;
                            if (nextPos != blockEnd) {
                                // The third byte differs, so the two equal bytes are emitted as a
                                // run of 2 and the new byte becomes the held byte.
                                if (byteVal != prevByte) {
                                    prevByte = byteVal;
                                    blockPos = nextPos;
                                    continue label1;
                                }

                                nextTT = tt[tPos];
                                byteVal = (byte) (nextTT & 255);
                                tPos = nextTT >> 8;
                                nextPos = blockPos + 2;
                                runCount = 3;
                                if (nextPos != blockEnd) {
                                    // After four equal bytes, the next entry's low byte is an
                                    // extra count. For example, a count byte of 3 gives runCount
                                    // 7, and the entry after it becomes the new held byte.
                                    if (byteVal == prevByte) {
                                        int lengthEntry = tt[tPos];
                                        int followEntry = tt[lengthEntry >> 8];
                                        blockPos += 4;
                                        tPos = followEntry >> 8;
                                        runCount = ((byte) (lengthEntry & 255) & 255) + 4;
                                        prevByte = (byte) (followEntry & 255);
                                        continue label1;
                                    }

                                    prevByte = byteVal;
                                    blockPos = nextPos;
                                    continue label1;
                                }
                            }

                            // The end of the block came during the look-ahead, so only the 2 or 3
                            // copies counted so far are emitted.
                            blockPos = nextPos;
                            continue label1;
                        }

                        runCount = 0;
                        // Each pass of this step writes the byte fetched on the previous step
                        // (runByte) and fetches the next one into byteVal.
                        if (blockPos == blockEnd)
                            break label1;
                        runByte = (byte) prevByte;

                        int nextTT = tt[tPos];
                        byte byteVal = (byte) (nextTT & 255);
                        tPos = nextTT >> 8;
                        ++blockPos;
                        // An equal byte defers the write and goes back to the look-ahead branch;
                        // at the block's end, the held byte is written alone.
                        if (byteVal == prevByte) {
                            if (blockPos != blockEnd)
                                continue;
                            if (outLeft == 0)
                                break label4;

                            outBuf[outPos] = runByte;
                            advancePending = 1;
                            break;
                        }

                        // With no space left, runCount stays at 1, so the saved state records one
                        // pending copy of runByte.
                        if (outLeft == 0) {
                            runCount = 1;
                            prevByte = byteVal;
                            break label1;
                        }

                        outBuf[outPos] = runByte;
                        ++outPos;
                        --outLeft;
                        runCount = 1;
                        prevByte = byteVal;
                    }
                }
            }

            runCount = 1;
            break;
        }

        // The output total is a 64-bit count split into two ints. If the low word ends below its
        // old value, that is treated as a wrap and 1 is carried into totalOutHi.
        int prevTotal = s.totalOutLo;
        s.totalOutLo = outStart - outLeft + prevTotal;
        if (s.totalOutLo < prevTotal) {
            ++s.totalOutHi;
        }

        s.runByte = runByte;
        s.runCount = runCount;
        s.blockPos = blockPos;
        s.prevByte = prevByte;
        DecoderState.bwtVector = tt;
        s.tPos = tPos;
        s.outBuf = outBuf;
        s.outPos = outPos;
        s.outRemaining = outLeft;
    }

    /**
     * Decodes blocks one after another. Each block passes through header, symbol map, selectors,
     * code lengths, Huffman/MTF symbol decoding, inverse BWT links and then run-length expansion.
     */
    private static void decodeBlock(DecoderState s) {
        s.initialized = 1;
        // bwtVector is a static field shared by every DecoderState. It is allocated on first use
        // and reused after that, and symbols are stored into it by index, so a block must decode
        // to at most 100000 symbols.
        if (DecoderState.bwtVector == null)
            DecoderState.bwtVector = new int[100000];

        boolean continueLoop = true;
        // The first byte of each block is read in the loop test. A value of 23 ends decoding, and
        // any other value starts a block header.
        while (continueLoop && readByte(s) != 23) {
            // remainder of the block magic
            readByte(s);
            readByte(s);
            readByte(s);
            readByte(s);
            readByte(s);
            // blockNo counts the blocks begun in this call.
            s.blockNo++;
            // block CRC
            readByte(s);
            readByte(s);
            readByte(s);
            readByte(s);

            if (readBit(s) != 0) {
                s.blockRandomised = true;
            } else {
                s.blockRandomised = false;
            }

            if (s.blockRandomised) {
                System.out.println("PANIC! RANDOMISED BLOCK!");
            }

            s.origPointer = 0;
            s.origPointer = readByte(s) & 255 | s.origPointer << 8;
            s.origPointer = readByte(s) & 255 | s.origPointer << 8;
            s.origPointer = readByte(s) & 255 | s.origPointer << 8;

            // One bit per group of 16 byte values marks whether any byte in that group is present.
            for (int i = 0; i < 16; ++i) {
                if (readBit(s) == 1) {
                    s.inUseGroups[i] = true;
                } else {
                    s.inUseGroups[i] = false;
                }
            }

            for (int i = 0; i < 256; ++i) {
                s.inUse[i] = false;
            }

            // Each marked group is followed by 16 bits for its individual bytes. Bytes in unmarked
            // groups stay false from the clearing loop above.
            for (int i = 0; i < 16; ++i) {
                if (s.inUseGroups[i]) {
                    for (int j = 0; j < 16; ++j) {
                        if (readBit(s) == 1) {
                            s.inUse[i * 16 + j] = true;
                        }
                    }
                }
            }

            makeSymbolMap(s);
            // Symbols 0 and 1 are RUNA/RUNB, symbols 2 to numInUse are MTF positions 1 and up, and
            // numInUse + 1 ends the block. For example, 5 bytes in use give alphaSize 7.
            int alphaSize = s.numInUse + 2;
            int nGroups = readBits(3, s);
            int nSelectors = readBits(15, s);

            // Each selector's MTF index is sent in unary: the count of 1 bits before a 0.
            for (int i = 0; i < nSelectors; ++i) {
                int j = 0;
                while (readBit(s) != 0) {
                    ++j;
                }

                s.selectorMtf[i] = (byte) j;
            }

            byte[] pos = new byte[6];
            for (byte v = 0; v < nGroups; ++v) {
                pos[v] = v;
            }

            // undo the move-to-front coding of the selectors
            for (int i = 0; i < nSelectors; ++i) {
                byte v = s.selectorMtf[i];
                byte tmp = pos[v];

                // For example, with pos [0,1,2] and v = 2, tmp is 2, pos becomes [2,0,1], and the
                // selector is table 2.
                while (v > 0) {
                    pos[v] = pos[v - 1];
                    --v;
                }

                pos[0] = tmp;
                s.selectors[i] = tmp;
            }

            // delta-coded code lengths for each table
            for (int t = 0; t < nGroups; ++t) {
                // Each table starts from a 5-bit length. Before each symbol, bit pairs 10 add one
                // and 11 subtract one, and a single 0 bit stores the current length. For example,
                // 5 followed by bits 1,0,1,0,0 gives 7.
                int curLen = readBits(5, s);

                for (int sym = 0; sym < alphaSize; ++sym) {
                    while (readBit(s) != 0) {
                        if (readBit(s) == 0) {
                            ++curLen;
                        } else {
                            --curLen;
                        }
                    }

                    s.lengths[t][sym] = (byte) curLen;
                }
            }

            // Each table's shortest and longest code lengths bound the table build, and minLens
            // keeps the number of bits to read first for every symbol.
            for (int t = 0; t < nGroups; ++t) {
                byte maxLen = 0;
                byte minLen = 32;

                for (int sym = 0; sym < alphaSize; ++sym) {
                    byte len = s.lengths[t][sym];
                    if (len > maxLen) {
                        maxLen = len;
                    }

                    if (len < minLen) {
                        minLen = len;
                    }
                }

                createHuffmanTable(s.limit[t], s.base[t], s.perm[t], s.lengths[t], minLen, maxLen, alphaSize);
                s.minLens[t] = minLen;
            }

            int endOfBlock = s.numInUse + 1;

            for (int i = 0; i <= 255; ++i) {
                s.byteCounts[i] = 0;
            }

            // The 4096-byte MTF buffer keeps 16 rows of 16 bytes packed at its end, with
            // mtfBase[row] marking each row's start. Row 0 begins at 3840, and position n
            // initially holds n.
            int mtfPos = 4095;
            for (int row = 15; row >= 0; --row) {
                for (int col = 15; col >= 0; --col) {
                    s.mtfBuffer[mtfPos] = (byte) (row * 16 + col);
                    --mtfPos;
                }

                s.mtfBase[row] = mtfPos + 1;
            }

            byte tmp = s.selectors[0];
            int gMinlen = s.minLens[tmp];
            int[] gLimit = s.limit[tmp];
            int[] gPerm = s.perm[tmp];
            int[] gBase = s.base[tmp];

            // A code is read as minLen bits, and one more bit is appended while the value exceeds
            // limit for the current length. perm[value - base[length]] then gives the symbol.
            int gSel = readBits(gMinlen, s);
            int codeLen;
            for (codeLen = gMinlen; gSel > gLimit[codeLen]; ++codeLen, gSel = gSel << 1 | readBit(s)) {
            }

            int nextSym = gPerm[gSel - gBase[codeLen]];
            // Selectors cover 50 symbols each. Since one symbol of the first group is already
            // decoded, 49 remain before the next selector is used.
            int groupPos = 49;
            int nBlockAlloc = 0;
            int groupNo = 0;

            while (nextSym != endOfBlock) {
                if (nextSym != 0 && nextSym != 1) {
                    byte uc;
                    // For positions past row 0, nextSym is split into a row and an offset. For
                    // example, symbol 37 means position 36, which is row 2, offset 4.
                    if (--nextSym >= 16) {
                        int lno = nextSym / 16;
                        int off = nextSym % 16;
                        int pmtf = s.mtfBase[lno] + off;
                        uc = s.mtfBuffer[pmtf];

                        while (pmtf > s.mtfBase[lno]) {
                            s.mtfBuffer[pmtf] = s.mtfBuffer[pmtf - 1];
                            --pmtf;
                        }

                        // Row lno now starts one slot later. Each lower row's last byte moves to
                        // the head of the next row, so every row below slides down by one and uc
                        // can go in front of row 0.
                        s.mtfBase[lno]++;

                        for (; lno > 0; --lno) {
                            int slot = --s.mtfBase[lno];
                            s.mtfBuffer[slot] = s.mtfBuffer[s.mtfBase[lno - 1] + 15];
                        }

                        int front = s.mtfBase[0] - 1;
                        s.mtfBase[0] = front;
                        s.mtfBuffer[front] = uc;
                        if (front == 0) {
                            // front of the MTF buffer reached: repack all rows at the end
                            int dstPos = 4095;
                            for (int row = 15; row >= 0; --row) {
                                for (int col = 15; col >= 0; --col) {
                                    s.mtfBuffer[dstPos] = s.mtfBuffer[s.mtfBase[row] + col];
                                    --dstPos;
                                }

                                s.mtfBase[row] = dstPos + 1;
                            }
                        }
                    } else {
                        // Positions within row 0 are shifted in place, four slots at a time and
                        // then one at a time.
                        int pmtf = s.mtfBase[0];
                        uc = s.mtfBuffer[pmtf + nextSym];

                        while (nextSym > 3) {
                            int llIndex = pmtf + nextSym;
                            s.mtfBuffer[llIndex] = s.mtfBuffer[llIndex - 1];
                            s.mtfBuffer[llIndex - 1] = s.mtfBuffer[llIndex - 2];
                            s.mtfBuffer[llIndex - 2] = s.mtfBuffer[llIndex - 3];
                            s.mtfBuffer[llIndex - 3] = s.mtfBuffer[llIndex - 4];
                            nextSym -= 4;
                        }

                        while (nextSym > 0) {
                            s.mtfBuffer[pmtf + nextSym] = s.mtfBuffer[pmtf + nextSym - 1];
                            --nextSym;
                        }

                        s.mtfBuffer[pmtf] = uc;
                    }

                    // uc is an index among the used bytes, and seqToUnseq turns it into the real
                    // byte value. The low 8 bits of each vector entry hold that byte.
                    byte symbol = s.seqToUnseq[uc & 255];
                    s.byteCounts[symbol & 255]++;
                    DecoderState.bwtVector[nBlockAlloc] = symbol & 255;
                    ++nBlockAlloc;
                    // When a group's 50 symbols are used up, the next selector switches all four
                    // table references.
                    if (groupPos == 0) {
                        ++groupNo;
                        tmp = s.selectors[groupNo];
                        gMinlen = s.minLens[tmp];
                        gLimit = s.limit[tmp];
                        gPerm = s.perm[tmp];
                        gBase = s.base[tmp];
                        groupPos = 50;
                    }

                    --groupPos;
                    gSel = readBits(gMinlen, s);

                    for (codeLen = gMinlen; gSel > gLimit[codeLen]; ++codeLen, gSel = gSel << 1 | readBit(s)) {
                    }

                    nextSym = gPerm[gSel - gBase[codeLen]];
                    continue;
                }

                // RUNA/RUNB: bijective base-2 run length of the front MTF symbol
                int es = 1;
                // RUNA adds 1 times the weight and RUNB adds 2 times, and the weight doubles each
                // time. Starting at -1 and adding one after the loop gives the run length: RUNA
                // then RUNB gives -1+1+4+1 = 5.
                int mtfi = -1;
                do {
                    if (nextSym == 0) {
                        mtfi += es;
                    } else if (nextSym == 1) {
                        mtfi += es * 2;
                    }

                    es *= 2;
                    if (groupPos == 0) {
                        ++groupNo;
                        tmp = s.selectors[groupNo];
                        gMinlen = s.minLens[tmp];
                        gLimit = s.limit[tmp];
                        gPerm = s.perm[tmp];
                        gBase = s.base[tmp];
                        groupPos = 50;
                    }

                    --groupPos;
                    int gSel1 = readBits(gMinlen, s);
                    int codeLen1;
                    for (codeLen1 = gMinlen; gSel1 > gLimit[codeLen1]; ++codeLen1, gSel1 = gSel1 << 1 | readBit(s)) {
                    }

                    nextSym = gPerm[gSel1 - gBase[codeLen1]];
                } while (nextSym == 0 || nextSym == 1);

                ++mtfi;
                // A run repeats the byte at the front of the MTF buffer and leaves the buffer
                // unchanged.
                byte symbol = s.seqToUnseq[s.mtfBuffer[s.mtfBase[0]] & 255];
                int symbolIndex = symbol & 255;
                s.byteCounts[symbolIndex] += mtfi;

                for (; mtfi > 0; --mtfi) {
                    DecoderState.bwtVector[nBlockAlloc] = symbolIndex;
                    ++nBlockAlloc;
                }
            }

            // Clearing the run state makes decodeRunLength start with a fresh byte rather than a
            // pending run.
            s.runCount = 0;
            s.runByte = 0;
            s.cumulativeCounts[0] = 0;

            for (int i = 1; i <= 256; ++i) {
                s.cumulativeCounts[i] = s.byteCounts[i - 1];
            }

            // After the prefix sums, cumulativeCounts[b] is the number of block bytes smaller than
            // b. For example, with two 97s and one 98, entry 97 is 0 and entry 98 is 2.
            for (int i = 1; i <= 256; ++i) {
                s.cumulativeCounts[i] += s.cumulativeCounts[i - 1];
            }

            // build the inverse BWT links in the upper bits of each entry
            for (int i = 0; i < nBlockAlloc; ++i) {
                // Position i's link is stored in the upper 24 bits of its byte's next sorted slot,
                // and that slot then advances, so equal bytes keep their input order.
                byte ll = (byte) (DecoderState.bwtVector[i] & 255);
                int llIndex = ll & 255;
                DecoderState.bwtVector[s.cumulativeCounts[llIndex]] |= i << 8;
                s.cumulativeCounts[llIndex]++;
            }

            int[] tt = DecoderState.bwtVector;
            // The walk starts at the link of row origPointer. That first entry supplies the first
            // byte and the next position, and blockPos 1 records this step.
            int firstPos = s.tPos = tt[s.origPointer] >> 8;
            s.blockPos = 0;
            int firstEntry = tt[firstPos];
            s.prevByte = (byte) (firstEntry & 255);
            s.tPos = firstEntry >> 8;
            s.blockPos = 1;
            s.blockLength = nBlockAlloc;
            decodeRunLength(s);
            // Decoding moves on only if the whole block was emitted with no run pending; otherwise
            // the output is full and the loop ends.
            continueLoop = s.blockPos == s.blockLength + 1 && s.runCount == 0;
        }
    }

    private static byte readByte(DecoderState s) {
        return (byte) readBits(8, s);
    }

    private static byte readBit(DecoderState s) {
        return (byte) readBits(1, s);
    }

    /**
     * Reads bits most significant first. Whole input bytes are appended at the low end of
     * bitBuffer until numBits are held, and the top unread bits are returned. For example, 0xB5
     * buffered with readBits(3) gives 5 and leaves 5 bits.
     */
    private static int readBits(int numBits, DecoderState s) {
        while (s.bitCount < numBits) {
            s.bitBuffer = s.bitBuffer << 8 | s.inBuf[s.inPos] & 255;
            s.bitCount += 8;
            ++s.inPos;
            --s.inRemaining;
            // The input byte count is 64 bits kept in two ints, with a carry into inCountHi when
            // the low word wraps to 0.
            ++s.inCountLo;
            if (s.inCountLo == 0) {
                ++s.inCountHi;
            }
        }

        int value = s.bitBuffer >> s.bitCount - numBits & (1 << numBits) - 1;
        s.bitCount -= numBits;
        return value;
    }

    /**
     * seqToUnseq[k] becomes the k-th smallest byte marked in inUse. For example, marks at 65 and
     * 97 give [65,97] and numInUse 2.
     */
    private static void makeSymbolMap(DecoderState s) {
        s.numInUse = 0;

        for (int i = 0; i < 256; ++i) {
            if (s.inUse[i]) {
                s.seqToUnseq[s.numInUse] = (byte) i;
                ++s.numInUse;
            }
        }

    }

    /**
     * Builds canonical Huffman decode tables. perm lists symbols by length and then by number.
     * limit[l] is the largest code of length l, and base[l] is the offset that turns a code of
     * length l into a perm index. Lengths must stay below 22 so base[length + 1] fits in the 23
     * slots.
     */
    private static void createHuffmanTable(int[] limit, int[] base, int[] perm, byte[] length, int minLen, int maxLen, int alphaSize) {
        int vec = 0;
        int symbol = 0;

        int i;
        for (i = minLen; i <= maxLen; ++i) {
            for (int j = 0; j < alphaSize; ++j) {
                if (length[j] == i) {
                    perm[symbol++] = j;
                }
            }
        }

        for (i = 0; i < 23; ++i) {
            base[i] = 0;
        }

        for (i = 0; i < alphaSize; ++i) {
            ++base[length[i] + 1];
        }

        // After the prefix sums, base[l] counts the symbols with lengths below l.
        for (i = 1; i < 23; ++i) {
            base[i] += base[i - 1];
        }

        for (i = 0; i < 23; ++i) {
            limit[i] = 0;
        }

        // For example, lengths 1, 2, 2 give limit[1] 0, limit[2] 3 and base[2] 1, so codes 0, 10
        // and 11 map to perm[0], perm[1] and perm[2].
        for (i = minLen; i <= maxLen; ++i) {
            int nb = base[i + 1] - base[i];
            vec += nb;
            limit[i] = vec - 1;
            vec <<= 1;
        }

        for (i = minLen + 1; i <= maxLen; ++i) {
            base[i] = (limit[i - 1] + 1 << 1) - base[i];
        }

    }

    /**
     * Returns the number of bytes written: outLen minus the space left in outBuf.
     */
    public static int decompress(byte[] outBuf, int outLen, byte[] inBuf, int inLen, int inOff) {
        DecoderState s = new DecoderState();
        s.inBuf = inBuf;
        s.inPos = inOff;
        s.outBuf = outBuf;
        s.outPos = 0;
        s.inRemaining = inLen;
        s.outRemaining = outLen;
        s.bitCount = 0;
        s.bitBuffer = 0;
        s.inCountLo = 0;
        s.inCountHi = 0;
        s.totalOutLo = 0;
        s.totalOutHi = 0;
        s.blockNo = 0;
        decodeBlock(s);
        return outLen - s.outRemaining;
    }
}
