package brivotia.common;

import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * A simulator for a POMDP policy.
 */
public class SimulatorMTJ {
    public POMDPFlatMTJ _pomdp;
    public PolicyMTJ _policy;

    public SimulatorMTJ(POMDPFlatMTJ pomdp, PolicyMTJ policy){
        _pomdp = pomdp;
        _policy = policy;
    }

    /**
     * Queries the policy at the initial belief for the number of steps
     * @param numSteps number of steps
     * @return always 0.0
     */
    public double simulate (int numSteps) throws Exception {

        // Works on a copy so the POMDP's _initBelief is not changed.
        SparseVector b = _pomdp._initBelief.copy();
        System.out.println("Starting belief: "+b.toString());
        for(int step=0; step<numSteps; step++) {
            _policy.getAction(b);
        }

        return 0.0d;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("\nStarted...\n");
        POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/1d.POMDP", 0);
        System.out.println(pomdp.toString());

        ValueIterationMTJ vi = new ValueIterationMTJ();
        // Scales the tolerance by (1 - gamma) / (2 gamma), e.g. _gamma 0.95 gives 1e-6 * 0.05 /
        // 1.9, about 2.6e-8; _gamma 0 makes it infinite.
        double epsilon = 1.0E-6 * (1.0 - pomdp._gamma) / (2.0 * pomdp._gamma);
        vi.solve(pomdp, epsilon, 1);

        PolicyMTJ policy = new PolicyMTJ(vi, pomdp, PolicyType.QMDP);

        // play the policy for a number of steps
        SimulatorMTJ simulator = new SimulatorMTJ(pomdp, policy);

        double cumulativeReward = simulator.simulate(100);
        System.out.println("cumulative reward: "+cumulativeReward);


    }

}
