// An example script in modern syntax; the example host prints it as it is lowered.
class Counter {
  count = 0;
  increment(by = 1) { this.count += by; return this; }
  get doubled() { return this.count * 2; }
}
class NamedCounter extends Counter {
  constructor(name) { super(); this.name = name; }
  increment(by) { console.info(this.name); return super.increment(by); }
}
const extra = {step: 2};
const settings = {name: 'clicks', ...extra};
function total(first, ...rest) { return Math.max(first, ...rest); }
const counter = new NamedCounter(settings.name).increment(settings.step);
console.info(counter.doubled + total(...[1, 5, 3]));
